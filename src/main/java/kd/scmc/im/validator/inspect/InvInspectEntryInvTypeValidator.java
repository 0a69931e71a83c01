/*
 * Checks every billentry row of an inspection notice bill against two rules. When the bill's
 * invscheme updates both inbound and outbound stock, a row with both invtype and outinvtype set
 * must have matching numbers. On the submit operation only, qualifiedqty plus unqualifiedqty must
 * not exceed qty. A bill with no invscheme or no entry rows is skipped entirely, so neither rule
 * applies to it.
 */
package kd.scmc.im.validator.inspect;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.CollectionUtils;

/**
 * 物料明细校验：
 * 1.库存事务同时更新入库和出库时，分录的出库库存类型与入库库存类型需一致;
 * 2.提交时，合格数量+不合格数量不能大于数量;
 */
public class InvInspectEntryInvTypeValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            this.checkInvType(dataEntity);
        }
    }

    private void checkInvType(ExtendedDataEntity dataEntity) {
        DynamicObject targetObj = dataEntity.getDataEntity();
        DynamicObject invScheme = targetObj.getDynamicObject("invscheme");
        if (invScheme == null) {
            return;
        }
        // Both flags come from the header scheme, so they are read once and apply to every row.
        boolean isInUpdate = invScheme.getBoolean("isinupdate");
        boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
        DynamicObjectCollection entryList = targetObj.getDynamicObjectCollection("billentry");
        if (CollectionUtils.isEmpty(entryList)) {
            return;
        }
        for (int i = 0; i < entryList.size(); i++) {
            DynamicObject entry = entryList.get(i);
            DynamicObject invType = entry.getDynamicObject("invtype");
            DynamicObject outInvType = entry.getDynamicObject("outinvtype");
            // A row where either type is empty is not compared.
            if (isInUpdate && isOutUpdate && invType != null && outInvType != null) {
                if (!invType.getString("number").equals(outInvType.getString("number"))) {
                    // The message uses i + 1 so that rows are reported counting from 1.
                    String msg = ResManager.loadKDString("物料明细第{0}行：“出库库存类型”和“入库库存类型”需一致。", "InvInspectEntryInvTypeValidator_0", "scmc-im-opplugin", new Object[]{i + 1});
                    this.addErrorMessage(dataEntity, msg);
                }
            }

            if("submit".equals(this.getOperateKey())){
                BigDecimal qty = entry.getBigDecimal("qty");
                BigDecimal qualifiedQty = entry.getBigDecimal("qualifiedqty");
                BigDecimal unqualifiedQty = entry.getBigDecimal("unqualifiedqty");
                // Only going over qty is an error. For example, qty 10 with 6 qualified and 4
                // unqualified totals 10 and passes, while 6 and 5 total 11 and fails.
                if(qualifiedQty.add(unqualifiedQty).compareTo(qty) > 0){
                    String msg = ResManager.loadKDString("物料明细第{0}行：合格基本数量+不合格基本数量不能大于基本数量。", "InvInspectEntryInvTypeValidator_1", "scmc-im-opplugin", new Object[]{i + 1});
                    this.addErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
