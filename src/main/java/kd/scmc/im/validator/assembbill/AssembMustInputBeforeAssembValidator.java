/*
 * Blocks assembly bills in which any billentry row has no nested afterentity rows, or in which the
 * header currency is empty. The two checks run one after the other over all data entities, and
 * each adds its own error, so a bill can fail both.
 */
package kd.scmc.im.validator.assembbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

/**
 * 标题：物料分录必录校验
 * 描述：
 * 组装前分录的物料在提交、审核单据时必录
 */
public class AssembMustInputBeforeAssembValidator extends AbstractValidator {
    /**
     * 校验入口，对所有数据包进行校验
     */
    @Override
    public void validate() {
//		addMessage将生成一条非失败的消息，在操作结果中显示消息。
        //addErrorMessage生成一条失败消息，如果提交的数据中含有一条或多条失败消息，则将阻止对当前数据的保存或提交。
        // 物料必录校验【组装前分录的物料在提交、审核单据时必录】
        materialMustInputValidate();
        // 本位币必录【库存组织核算主体本位币必录】
        currencyMustInputValidate();
    }


    /**
     * 本位币必录【库存组织核算主体本位币必录】
     */
    private void currencyMustInputValidate() {
        // Null entities in the list are skipped here, but the material check iterates without that
        // guard.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (dataEntity != null) {
                Object currency = dataEntity.getDataEntity().get("currency");
                if (currency == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请维护库存组织核算主体本位币。", "AssembMustInputBeforeAssembValidator_0", "scmc-im-opplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 物料必录校验【组装前分录的物料在提交、审核单据时必录】
     */
    private void materialMustInputValidate() {
        InvBillErrorCode errorCodeObj = null;
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            StringBuilder strs = new StringBuilder();
            // A fresh error-code object is created for each bill and used only to fetch the
            // message code for the missing-rows case.
            errorCodeObj = new InvBillErrorCode();
            DynamicObjectCollection billentry = dataEntity.getDataEntity().getDynamicObjectCollection("billentry");
            if (billentry == null || billentry.size() == 0) {
                continue;
            }
            for (DynamicObject entry : billentry) {
                // A row whose afterentity collection is null or empty adds one line naming its
                // seq. For rows with seq 2 and 4, the message holds two lines.
                DynamicObjectCollection beforeMaterial = entry.getDynamicObjectCollection("afterentity");
                if (beforeMaterial == null || beforeMaterial.size() == 0) {
                    strs.append(CommonUtils.getCodeErrorMessage(errorCodeObj.getNO_BEFORE_MATERIAL(), new Object[]{entry.get("seq")}));
                    strs.append('\n');
                }
            }
            String erroMessage = strs.toString();
            // All lines for one bill are joined into a single error message. Nothing is added when
            // every row has nested rows, because the builder then stays empty.
            if (!erroMessage.trim().equals("")) {
                addErrorMessage(dataEntity, erroMessage);
            }
        }
    }
}
