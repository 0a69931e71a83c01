/*
 * Checks each purchase-inbound entry that has a taxpayer type: its intercostamt must equal
 * curamountandtax minus curdeductibleamt. The difference is rounded half-up to the currency's
 * amtprecision before the comparison. Each mismatching entry adds its own error, giving the bill
 * number and entry seq.
 */
package kd.scmc.im.validator.inbill;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 采购入库单校验-校验计成本金额应等于 价税合计(本位币) -可抵扣税额
 */
public class PurInBillPriceTaxValidator extends AbstractValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            checkPriceTax(extendedDataEntity);
        }
    }

    private void checkPriceTax(final ExtendedDataEntity extendedDataEntity)
    {
        final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // Precision falls back to 2 decimal places when the bill has no currency.
        int amountPrecision=2;
        // 校验时，金额精度还是按本位币
        final DynamicObject currency = dataEntity.getDynamicObject("currency");
        if (null != currency) {
            amountPrecision = currency.getInt("amtprecision");
        }
        String billNo = dataEntity.getString("billno");
        DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : entrys) {
            int seq = entry.getInt("seq");
            String taxPayer = entry.getString("taxpayertype");

            BigDecimal calInterCostAmt;
            // Entries with a blank taxpayer type are skipped entirely.
            if(StringUtils.isNotBlank(taxPayer)){
                BigDecimal curAmountAndTax = entry.getBigDecimal("curamountandtax");
                BigDecimal curDeductibleAmt = entry.getBigDecimal("curdeductibleamt");
                BigDecimal interCostAmt = entry.getBigDecimal("intercostamt");
                // Example at precision 2: 100.005 - 10 = 90.005, which rounds half-up to 90.01. A
                // stored intercostamt of 90.00 then fails.
                calInterCostAmt = curAmountAndTax.subtract(curDeductibleAmt).setScale(amountPrecision,RoundingMode.HALF_UP);
                // compareTo ignores scale, so a stored 90.0 matches a computed 90.00.
                if(interCostAmt.compareTo(calInterCostAmt) != 0){
                    String tipMsg= ResManager.loadKDString("单据“%1$s”分录第%2$s行，“计成本金额”不等于 “价税合计(本位币) -可抵扣税额”，请检查数据。", "PurInBillPriceTaxValidator_0", "scmc-im-opplugin");
                    this.addErrorMessage(extendedDataEntity, String.format(tipMsg,billNo,seq));
                }
            }
        }
    }
}
