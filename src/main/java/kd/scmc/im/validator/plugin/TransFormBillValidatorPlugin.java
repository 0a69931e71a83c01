/*
 * Adds sub-entry checks for conversion-type bills on top of the base registrations. The base set
 * runs first; then save adds the lot number check, and submit adds the sub-entry unit, shelf life
 * and lot number checks, so a stock bill's submit registers eleven validators.
 */
package kd.scmc.im.validator.plugin;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.scmc.im.validator.tpl.LotNumSaveAfterEntryValidator;
import kd.scmc.im.validator.tpl.ShelfLifeDateAfterEntryValidator;
import kd.scmc.im.validator.tpl.Unit2ndInputAfterEntryValidator;

/**
 * 形态转换类单据（组装拆卸单、调整单、位置调整单）的校验插件：单据模板的标准校验器，及子分录的校验器
 */
public class TransFormBillValidatorPlugin extends BillTplBaseValidatorPlugin {

    public TransFormBillValidatorPlugin(AddValidatorsEventArgs e, String operationKey, String formId) {
        super(e, operationKey, formId);
    }

    @Override
    public void validate() {
        // Keeps the base registrations, including the stock-only ones, since isStockBill is not
        // overridden here.
        super.validate();
        if ("save".equals(operationKey)) {
            e.addValidator(new LotNumSaveAfterEntryValidator());
        } else if ("submit".equals(operationKey)) {
            // 子分录：辅助单位、保质期、批号
            e.addValidator(new Unit2ndInputAfterEntryValidator());
            e.addValidator(new ShelfLifeDateAfterEntryValidator());
            // The lot number check is registered on both save and submit.
            e.addValidator(new LotNumSaveAfterEntryValidator());
        }
    }
}
