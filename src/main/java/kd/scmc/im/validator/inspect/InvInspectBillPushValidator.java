/*
 * Checks inspection notice bills before push operations and picks the check by operate key:
 * inspectionrelease, waitauditadjustbill or customer_return. Any other key adds no error. Each
 * check reads the bill's biztype number and billstatus, then uses sumParamForEntry to total one or
 * two base-quantity fields over every billentry row, and flags a total of zero. preparePropertys
 * lists the header and entry fields these checks read, so they are loaded with the bills. A status
 * error does not stop the quantity check that follows it, so one bill can collect two messages.
 */
package kd.scmc.im.validator.inspect;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.consts.InvInspectBillConst;

/**
 * 检验通知单下推校验
 */
public class InvInspectBillPushValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Entry fields carry the billentry. prefix because sumParamForEntry reads them from each
        // row of that collection rather than from the header.
        Set<String> fields = super.preparePropertys();
        fields.add("biztype");
        fields.add("invscheme");
        fields.add("billstatus");
        fields.add("billentry.qualifiedinvbaseqty");
        fields.add("billentry.qualifiedbaseqty");
        fields.add("billentry.unqualifiedbaseqty");
        fields.add("billentry.qualremaininvbaseqty");
        fields.add("billentry.unqualremaininvbaseqty");
        return fields;
    }

    @Override
    public void validate() {
        // The operate key belongs to the validator, not to a bill, so it is read once and the same
        // branch runs for every bill in the batch.
        String operateKey = this.getOperateKey();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            if ("inspectionrelease".equals(operateKey)) {
                this.checkReleaseBaseQty(dataEntity);
            } else if ("waitauditadjustbill".equals(operateKey)) {
                this.checkWaitAuditAdjustBill(dataEntity);
            } else if("customer_return".equals(operateKey)){
                this.checkReturnBaseQty(dataEntity);
            }
        }
    }

    /**
     * For customer_return, the biztype number must be in BIZ_TYPE_MAT_SALE_RETURN_SET and
     * billstatus must be C, otherwise one error is added. The unqualified total is then checked
     * anyway.
     */
    private void checkReturnBaseQty(ExtendedDataEntity dataEntity){
        DynamicObject inspectObj = dataEntity.getDataEntity();
        DynamicObject bizTypeObj = inspectObj.getDynamicObject("biztype");
        String billStatus = inspectObj.getString("billstatus");
        if(!InvInspectBillConst.BIZ_TYPE_MAT_SALE_RETURN_SET.contains(bizTypeObj.getString("number")) || !"C".equals(billStatus)){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("单据状态已审核且业务类型为物料类销售退货才可操作。", "InvInspectBillPushValidator_8", "scmc-im-opplugin"));
        }
        BigDecimal unqualifiedBaseQty = this.sumParamForEntry(inspectObj, "unqualifiedbaseqty");
        // Example: two rows with unqualifiedbaseqty 0 and 0 sum to 0 and raise the error, while 0
        // and 2 sum to 2 and pass.
        if (unqualifiedBaseQty.compareTo(BigDecimal.ZERO) == 0) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("未获取到检验结果，请检查“不合格基本数量”。", "InvInspectBillPushValidator_9", "scmc-im-opplugin"));
        }
    }

    /**
     * 放行：校验单据状态及按业务类型汇总的检验结果数量
     * @param dataEntity
     */
    private void checkReleaseBaseQty(ExtendedDataEntity dataEntity) {
        DynamicObject inspectObj = dataEntity.getDataEntity();
        DynamicObject bizTypeObj = inspectObj.getDynamicObject("biztype");
        String billStatus = inspectObj.getString("billstatus");
        String bizTypeNumber = bizTypeObj.getString("number");
        // Biztype number 430 is rejected here whatever its status, and any status other than C is
        // rejected for every type. The quantity checks below still run after this error.
        if ("430".equals(bizTypeNumber) || !"C".equals(billStatus)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("单据必须是下推生成且单据状态已审核才可操作。", "InvInspectBillPushValidator_10", "scmc-im-opplugin"));
        }
        // The three sets are tested in this order and only the first match decides which field is
        // summed. A number in none of them gets no quantity check at all.
        if (InvInspectBillConst.BIZ_TYPE_MAT_SALE_SET.contains(bizTypeNumber)) {
            BigDecimal qualifiedInvBaseQty = this.sumParamForEntry(inspectObj, "qualifiedinvbaseqty");
            if (qualifiedInvBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("未获取到检验结果，请检查“合格已入库基本数量”。", "InvInspectBillPushValidator_11", "scmc-im-opplugin"));
            }
        } else if (InvInspectBillConst.BIZ_TYPE_MAT_SALE_RETURN_SET.contains(bizTypeNumber)) {
            BigDecimal qualifiedBaseQty = this.sumParamForEntry(inspectObj, "qualifiedbaseqty");
            BigDecimal unqualifiedBaseQty = this.sumParamForEntry(inspectObj, "unqualifiedbaseqty");
            // The two totals are added before comparing, so either one being non-zero is enough.
            // For example, 0 qualified and 3 unqualified gives 3 and passes.
            if ((qualifiedBaseQty.add(unqualifiedBaseQty)).compareTo(BigDecimal.ZERO) == 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("未获取到检验结果，请检查“合格基本数量”和“不合格基本数量”。", "InvInspectBillPushValidator_12", "scmc-im-opplugin"));
            }
        } else if (InvInspectBillConst.BIZ_TYPE_MAT_PUR_SET.contains(bizTypeNumber)) {
            BigDecimal qualifiedBaseQty = this.sumParamForEntry(inspectObj, "qualifiedbaseqty");
            if (qualifiedBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("未获取到检验结果，请检查“合格基本数量”。", "InvInspectBillPushValidator_13", "scmc-im-opplugin"));
            }
        }
    }

    /**
     * 已审核且业务类型为物料类销售或430的检验通知单，且存在未入库数量，才允许下推调整单
     */
    private void checkWaitAuditAdjustBill(ExtendedDataEntity dataEntity) {
        DynamicObject inspectObj = dataEntity.getDataEntity();
        DynamicObject bizTypeObj = inspectObj.getDynamicObject("biztype");
        String billStatus = inspectObj.getString("billstatus");
        String bizTypeNumber = bizTypeObj.getString("number");
        // Here 430 is accepted alongside the sale set, the opposite of checkReleaseBaseQty, which
        // rejects it.
        boolean isSaleOrInspectType = InvInspectBillConst.BIZ_TYPE_MAT_SALE_SET.contains(bizTypeNumber) || "430".equals(bizTypeNumber);
        if (!isSaleOrInspectType || !"C".equals(billStatus)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("单据状态已审核且业务类型为物料类销售或库存检验才可操作。", "InvInspectBillPushValidator_14", "scmc-im-opplugin"));
        }
        BigDecimal qualRemainInvBaseQty = this.sumParamForEntry(inspectObj, "qualremaininvbaseqty");
        BigDecimal unQualRemainInvBaseQty = this.sumParamForEntry(inspectObj, "unqualremaininvbaseqty");
        // The quantity check depends on isSaleOrInspectType. A bill of the wrong type gets only
        // the status and type error, while a bill of the right type with the wrong status can get
        // both errors.
        if (isSaleOrInspectType && (qualRemainInvBaseQty.add(unQualRemainInvBaseQty)).compareTo(BigDecimal.ZERO) == 0) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("未获取到未入库数量，请检查“合格未入库基本数量”和“不合格未入库基本数量”。", "InvInspectBillPushValidator_15", "scmc-im-opplugin"));
        }
    }

    /**
     * Starts from zero and adds the named field of each billentry row, so a bill with no rows
     * totals zero and fails whichever check called it.
     */
    private BigDecimal sumParamForEntry(DynamicObject inspect, String property) {
        BigDecimal total = BigDecimal.ZERO;
        DynamicObjectCollection billEntry = inspect.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : billEntry) {
            total = total.add(entry.getBigDecimal(property));
        }
        return total;
    }
}
