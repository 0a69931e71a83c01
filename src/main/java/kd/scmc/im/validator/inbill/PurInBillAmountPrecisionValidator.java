/*
 * Checks each purchase-inbound entry's curdeductibleamt and intercostamt against the amtprecision
 * of the bill's currency. A value fails when it has more significant decimal places than that
 * precision allows. Each of the two fields is reported separately, so one entry can raise two
 * errors.
 */
package kd.scmc.im.validator.inbill;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 *  采购入库单校验-校验可抵扣税额、计成本金额的精度，是否都<=本币精度
 */
public class PurInBillAmountPrecisionValidator extends AbstractValidator {
    @Override
    public void validate() {

        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            checkAmountScale(extendedDataEntity);
        }
    }

    /**
     * 校验单据的金额小数位数不能超过本位币的精度
     */
    private void checkAmountScale(final ExtendedDataEntity extendedDataEntity)
    {
        final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        final DynamicObject currency = dataEntity.getDynamicObject("currency");
        // A bill with no currency has no precision to compare against, so none of its entries are
        // checked.
        if (null == currency) {
            return;
        }
        final int amountPrecision = currency.getInt("amtprecision");
        String billNo = dataEntity.getString("billno");
        DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : entrys) {
            int seq = entry.getInt("seq");
            BigDecimal curDeductibleAmt = entry.getBigDecimal("curdeductibleamt");
            BigDecimal interCostAmt = entry.getBigDecimal("intercostamt");
            // A null amount is skipped rather than treated as a failure.
            if(Objects.nonNull(curDeductibleAmt)){
                // stripTrailingZeros makes padding zeros harmless. With precision 2, 1.2300 strips
                // to scale 2 and passes, while 1.234 has scale 3 and fails. A whole value such as
                // 1200 strips to scale -2 and always passes.
                final int scale = curDeductibleAmt.stripTrailingZeros().scale();
                if(scale  > amountPrecision){
                    String tipMsg= ResManager.loadKDString("单据“%1$s”分录第%2$s行，“可抵扣税额”精度和本位币精度不一致，请检查数据。", "PurInBillAmountPrecisionValidator_0", "scmc-im-opplugin");
                    this.addErrorMessage(extendedDataEntity, String.format(tipMsg,billNo,seq));
                }
            }
            if(Objects.nonNull(interCostAmt)){
                final int scale = interCostAmt.stripTrailingZeros().scale();
                if(scale  > amountPrecision){
                    String tipMsg= ResManager.loadKDString("单据“%1$s”分录第%2$s行，“计成本金额”精度和本位币精度不一致，请检查数据。", "PurInBillAmountPrecisionValidator_1", "scmc-im-opplugin");
                    this.addErrorMessage(extendedDataEntity, String.format(tipMsg,billNo,seq));
                }
            }
        }
    }
}
