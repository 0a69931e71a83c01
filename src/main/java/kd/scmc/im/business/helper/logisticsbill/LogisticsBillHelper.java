/*
 * Tells whether a bill is a logistics service bill by reading its islogisticsbill flag.
 */
package kd.scmc.im.business.helper.logisticsbill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物流服务单帮助类
 */
public class LogisticsBillHelper {

    /**
     * 单据是否为物流服务单
     */
    public static boolean isLogisticsBill(DynamicObject bill) {
        return bill.getBoolean("islogisticsbill");
    }
}
