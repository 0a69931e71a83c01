/*
 * Rejects deleting any balance advice bill whose billstatus is not A, adding one localized error
 * per failing bill, named by its bill number.
 */
package kd.scmc.im.opplugin.balanceinv.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 平衡库存建议删除校验：只有暂存的单据才能删除
 */
public class BalanceAdviseDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            // Only the exact value A passes; any other status, including an empty or missing one,
            // produces the error.
            if (!"A".equals(entity.getDataEntity().getString("billstatus"))) {
                this.addErrorMessage(entity, ResManager.loadKDString("单据“{0}”不是暂存状态，不能删除。", "BalanceAdviseDeleteValidator_0",
                    "scmc-im-opplugin", entity.getBillNo()));
            }
        }
    }
}
