package kd.scmc.im.business.helper.directTran;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 直运业务帮助类
 */
public class InvDirectTranHelper {

    /**
     * 单据是否为直运业务
     */
    public static boolean isSupplyTrans(DynamicObject bill) {
        return bill.getBoolean("supplytrans");
    }
}
