/*
 * Allows unaudit only for adjust bills whose billstatus is C, adding one localized error per other
 * bill, named by its bill number.
 */
package kd.scmc.im.validator.adjustbill;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 库存调整单反审核校验：反审核要冲回审核时的即时库存，只有已审核的单据才能反审核
 */
public class AdjustBillUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            // Any status other than exactly C, including empty or missing, is refused.
            if (!"C".equals(entity.getDataEntity().getString("billstatus"))) {
                this.addErrorMessage(entity, ResManager.loadKDString("单据“{0}”不是已审核状态，不能反审核。", "AdjustBillUnAuditValidator_0",
                    "scmc-im-opplugin", entity.getBillNo()));
            }
        }
    }
}
