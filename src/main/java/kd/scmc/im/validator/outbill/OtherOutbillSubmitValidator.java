/*
 * Checks quantities on other outbound bills at submit and save, building one error message per
 * bill from all failing entry rows. Bills with no business type, or with business type number
 * "380", are skipped entirely. For type "351" a row fails only when both qty and qtyunit2nd are
 * zero. For every other type a row fails when qty or baseqty is zero. A zero value is what the
 * messages call "empty".
 */
package kd.scmc.im.validator.outbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 其他出入库单提交保存校验器
 */
public class OtherOutbillSubmitValidator  extends AbstractValidator {
    @Override
    public void validate() {

        // Each bill is checked on its own and gets at most one combined error.
        for (ExtendedDataEntity  entity: dataEntities) {
            checkQtyAnd2nd(entity);
        }


    }

    private void checkQtyAnd2nd(ExtendedDataEntity entity) {
        DynamicObject bill = entity.getDataEntity();
        DynamicObject biztype=(DynamicObject) bill.get("biztype");
        // No business type means no quantity rule applies, so the bill passes.
        if (biztype==null) return;
        String biztypeNum = biztype.getString("number");
        if("380".equals(biztypeNum)) return;
        DynamicObjectCollection col = bill.getDynamicObjectCollection("billentry");
        StringBuilder alertMsg = new StringBuilder();
        // Counts the failing 351 rows so the "when business type is inventory loss outbound"
        // lead-in is written only before the first of them.
        int size = 0;
        for (int i = 0; i < col.size(); i++) {
            DynamicObject row = col.get(i);
            BigDecimal qty = row.getBigDecimal("qty");
            BigDecimal qtyunit2nd = row.getBigDecimal("qtyunit2nd");
            BigDecimal baseqty = row.getBigDecimal("baseqty");
            if("351".equals(biztypeNum)){//盘亏出库 数量与辅助数量不能同时为空
                if(qty.compareTo(BigDecimal.ZERO) == 0 && qtyunit2nd.compareTo(BigDecimal.ZERO)==0){
                    String tip = String.format(ResManager.loadKDString("分录第%s行，数量与辅助数量不可同时为空。","OtherOutbillSubmitValidator_2","scmc-im-opplugin",new Object[0]),i+1);
                    if(size == 0){
                        alertMsg.append(ResManager.loadKDString("业务类型为盘亏出库时","OtherOutbillSubmitValidator_1","scmc-im-opplugin",new Object[0])).append("，");
                    }
                    size++;
                    alertMsg.append(tip);
                }
            }else{//其他业务类型 数量与基本数量均不能为空
                // For example, row 2 with qty 0 and baseqty 0 adds "分录第[2]行," then "数量、基本数量" then
                // "不能为空。".
                if(qty.compareTo(BigDecimal.ZERO) == 0||baseqty.compareTo(BigDecimal.ZERO) == 0){
                    StringBuilder msg = new StringBuilder();
                    if(qty.compareTo(BigDecimal.ZERO) == 0){
                        msg.append(ResManager.loadKDString("数量","OtherOutbillSubmitValidator_3","scmc-im-opplugin",new Object[0]));
                    }
                    if(baseqty.compareTo(BigDecimal.ZERO) == 0){
                        // Puts "、" between the two field names only when both are zero.
                        if(msg.length()>0){
                            msg.append('、');
                        }
                        msg.append(ResManager.loadKDString("基本数量","OtherOutbillSubmitValidator_4","scmc-im-opplugin",new Object[0]));
                    }
                    String tip = String.format(ResManager.loadKDString("分录第[%s]行","OtherOutbillSubmitValidator_5","scmc-im-opplugin",new Object[0]),i+1);
                    String message = String.format(ResManager.loadKDString("不能为空。","OtherOutbillSubmitValidator_6","scmc-im-opplugin",new Object[0]));
                    alertMsg.append(tip).append(",");
                    alertMsg.append(msg);
                    alertMsg.append(message);
                }
            }
        }
        // Rows 1 and 3 failing under type 351 give one lead-in followed by two row tips in a
        // single error.
        if(alertMsg.length()>0){
            this.addErrorMessage(entity, alertMsg.toString());

        }
    }
}
