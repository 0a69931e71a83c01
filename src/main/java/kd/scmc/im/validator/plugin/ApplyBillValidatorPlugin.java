/*
 * Registers the shared validators for requisition bills without the stock-only ones.
 */
package kd.scmc.im.validator.plugin;

import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 申请类单据（领料申请单、调拨申请单）的校验插件：这类单据不出入库
 */
public class ApplyBillValidatorPlugin extends BillTplBaseValidatorPlugin {

    public ApplyBillValidatorPlugin(AddValidatorsEventArgs e, String operationKey, String formId) {
        super(e, operationKey, formId);
    }

    @Override
    protected boolean isStockBill() {
        // Returning false skips the shelf life and cost close checks in the base validate.
        return false;
    }
}
