/*
 * Picks which validators to register from the operation key given at construction. validate is the
 * single entry point; subclasses override isStockBill to drop stock-only checks, or extend
 * validate to add more validators. For a stock bill, save registers one validator, submit
 * registers eight, unaudit registers one, and any other operation key registers none. Each call
 * adds new validator instances to the event arguments, so calling validate twice registers
 * duplicates.
 */
package kd.scmc.im.validator.plugin;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.scmc.im.validator.tpl.BillTplCalCloseCheckValidator;
import kd.scmc.im.validator.tpl.ConfiguredCodeMustInputValidator;
import kd.scmc.im.validator.tpl.OperatorSubmitValidator;
import kd.scmc.im.validator.tpl.ShelfLifeDateValidator;
import kd.scmc.im.validator.tpl.Unit2ndInputValidator;
import kd.scmc.im.validator.tpl.Unit2ndMustInputValidator;
import kd.scmc.im.validator.tpl.WarehouseMaterialValidator;
import kd.scmc.im.validator.tpl.WarehouseOperatorValidator;

/**
 * 系列单据校验插件：按操作向操作插件的校验器列表注册单据模板的标准校验器
 */
public abstract class BillTplBaseValidatorPlugin {

    protected final AddValidatorsEventArgs e;
    protected final String operationKey;
    protected final String formId;

    protected BillTplBaseValidatorPlugin(AddValidatorsEventArgs e, String operationKey, String formId) {
        this.e = e;
        this.operationKey = operationKey;
        this.formId = formId;
    }

    /**
     * 注册该操作的标准校验器
     */
    public void validate() {
        // Operation keys are compared exactly, so a differently spelled key falls through to the
        // stock checks alone.
        if ("save".equals(operationKey)) {
            // 保存：物料范围
            e.addValidator(new WarehouseMaterialValidator());
        } else if ("submit".equals(operationKey)) {
            // 提交：辅助单位、配置号必录，业务组隔离时库管员必录，库管员的仓库范围与仓库隔离，物料范围与物料隔离
            e.addValidator(new Unit2ndMustInputValidator());
            e.addValidator(new Unit2ndInputValidator());
            e.addValidator(new ConfiguredCodeMustInputValidator());
            e.addValidator(new OperatorSubmitValidator());
            e.addValidator(new WarehouseOperatorValidator());
            e.addValidator(new WarehouseMaterialValidator());
        }
        // A separate chain from the one above, so a stock bill's submit gets both sets; unaudit
        // gets only the cost close check.
        if (isStockBill() && "submit".equals(operationKey)) {
            // 出入库单据提交：保质期、核算关账
            e.addValidator(new ShelfLifeDateValidator());
            e.addValidator(new BillTplCalCloseCheckValidator());
        } else if (isStockBill() && "unaudit".equals(operationKey)) {
            e.addValidator(new BillTplCalCloseCheckValidator());
        }
    }

    /**
     * 单据是否出入库
     */
    protected boolean isStockBill() {
        // Defaults to true; subclasses for bills that do not move stock return false.
        return true;
    }
}
