package kd.scmc.im.consts;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 库存查询配置常量
 */
public class InvqueryCfgConst {

    /** 出库规则可映射的库存单位数量字段：可用量、库存量 */
    public static final List<String> OUTRULEQTYFIELDS = Collections.unmodifiableList(Arrays.asList("avbqty", "qty"));
}
