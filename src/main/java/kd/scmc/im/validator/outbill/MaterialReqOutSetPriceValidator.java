/*
 * Guards the get-price operation on material requisition outbound bills with two independent
 * checks per bill. checkPrice rejects bills whose entries already carry purchased quantity or
 * amount. checkBillStatusAndCalRecords requires billstatus "C" and then a matching cal_costrecord
 * found by bill number. Each check adds its own error, so one bill can receive two messages.
 */
package kd.scmc.im.validator.outbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 *获取价格校验器
 *
 */
public class MaterialReqOutSetPriceValidator extends AbstractValidator {
    /**
     * The only accepted status value; any other billstatus gives the "must be audited" message.
     */
    private static final String AUDITSTATUS="C";
    @Override
    public void validate() {
        // Uses the inherited dataEntities field directly; both checks always run for every bill.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkPrice(dataEntity);
            checkBillStatusAndCalRecords(dataEntity);
        }
    }

    private void checkPrice(ExtendedDataEntity dataEntity) {
        StringBuilder alertMsg = new StringBuilder();
        DynamicObject billEntity = dataEntity.getDataEntity();
        DynamicObjectCollection col =billEntity.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : col) {
            BigDecimal purchasedQty = (BigDecimal) entry.get("purchasedqty");
            BigDecimal purchasedAmount = (BigDecimal) entry.get("purchasedamount");
            // A row fails if either value is non-zero, for example qty 0 with amount 5.
            if (purchasedQty.compareTo(BigDecimal.ZERO)!=0||purchasedAmount.compareTo(BigDecimal.ZERO)!=0) {
               String msg= ResManager.loadKDString("当前出库单已进行转固，请撤销转固后再获取价格。","MaterialReqOutSetPriceValidator_2","scmc-im-opplugin",new Object[0]);
                // The same text is appended once per failing row, so three failing rows repeat it
                // three times in one message.
                alertMsg.append(msg);
            }
        }
        if(alertMsg.length()>0){
            addErrorMessage(dataEntity, alertMsg.toString());
        }
    }

    private void checkBillStatusAndCalRecords(ExtendedDataEntity dataEntity) {
        StringBuilder alertMsg = new StringBuilder();
        DynamicObject billEntity = dataEntity.getDataEntity();
        String billStatus =(String)billEntity.get("billstatus");
        if(!AUDITSTATUS.equals(billStatus)){
            String msg= ResManager.loadKDString("单据状态必须是已审核才能获取价格。","MaterialReqOutSetPriceValidator_0","scmc-im-opplugin",new Object[0]);
            alertMsg.append(msg);
        }else{
            String billNo =(String)billEntity.get("billno");
            // Runs only for bills that passed the status check, so unaudited bills cause no
            // cost-record lookup.
            DynamicObject calCostrecord =getCalCostrecordByNo(billNo);
            if(null == calCostrecord){
                String msg= ResManager.loadKDString("获取价格失败，请检查核算成本记录。","MaterialReqOutSetPriceValidator_1","scmc-im-opplugin",new Object[0]);
                alertMsg.append(msg);
            }
        }
        if(alertMsg.length()>0){
            addErrorMessage(dataEntity, alertMsg.toString());
        }
    }

    private DynamicObject getCalCostrecordByNo(String billNo) {
        QFilter filter = new QFilter("billno", "=", billNo);
        // Matches the cost record on billno alone through the cached single-object load; a null
        // result becomes the "check cost records" error.
        return BusinessDataServiceHelper.loadSingleFromCache("cal_costrecord", filter.toArray());
    }
}
