package kd.scmc.im.consts;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 检验通知单常量：业务类型编码
 */
public class InvInspectBillConst {

    /** 物料类销售 */
    public static final Set<String> BIZ_TYPE_MAT_SALE_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("210")));
    /** 物料类销售退货 */
    public static final Set<String> BIZ_TYPE_MAT_SALE_RETURN_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("2101")));
    /** 物料类采购 */
    public static final Set<String> BIZ_TYPE_MAT_PUR_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("110")));
}
