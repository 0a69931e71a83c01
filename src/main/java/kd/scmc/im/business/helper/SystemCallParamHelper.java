/*
 * Tests whether a configuration entity holds an enabled parameter with the given number. A
 * parameter that exists but is disabled gives false.
 */
package kd.scmc.im.business.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统调用参数帮助类
 */
public class SystemCallParamHelper {

    /**
     * 参数配置实体中该编码的参数是否启用
     */
    public static boolean isEnable(String configEntity, String number) {
        QFilter filter = new QFilter("number", "=", number).and("enable", "=", true);
        return QueryServiceHelper.exists(configEntity, filter.toArray());
    }
}
