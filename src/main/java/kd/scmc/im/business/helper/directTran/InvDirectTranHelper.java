/*
 * Helpers for direct-shipment bills. One reads a flag on a bill. The other removes a sales
 * outbound bill by running unaudit and then delete on im_saloutbill with the same option, and
 * wraps the outcome in a HandleResult.
 */
package kd.scmc.im.business.helper.directTran;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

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

    /**
     * 反审核并删除直运销售出库单，按冲回接口场景执行（backwriteoff_tag）
     */
    public static HandleResult deleteSaleOutBill(DynamicObject salOutBill) {
        OperateOption option = OperateOption.create();
        // The same option, carrying backwriteoff_tag, is passed to both operations.
        option.setVariableValue("backwriteoff_tag", "true");
        Object[] pks = new Object[] {salOutBill.getPkValue()};
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "im_saloutbill", pks, option);
        if (result.isSuccess()) {
            // Delete runs only after unaudit succeeds, so on failure the message comes from
            // whichever step failed.
            result = OperationServiceHelper.executeOperate("delete", "im_saloutbill", pks, option);
        }
        if (result.isSuccess()) {
            return new HandleResult(true, null);
        }
        // Starts from the result's main message ("" when null), then appends each error or
        // validation message with no separator.
        StringBuilder msg = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        result.getAllErrorOrValidateInfo().forEach(info -> msg.append(info.getMessage()));
        return new HandleResult(false, msg.toString());
    }
}
