/*
 * Checks on save that an inspection notice bill pushed from a sm_returnapply bill carries, for
 * each material, the same total base quantity as the source rows marked isinspect. The source
 * bills are found through the BOTP tracker and their entry rows are queried. A balance per
 * material starts at the source totals and is reduced by this bill's rows. Material names and
 * numbers are then loaded to report every material whose balance is not zero. A bill with no
 * source, or whose first source type is something else, is not checked.
 */
package kd.scmc.im.validator.inspect;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 保存检验通知单
 * 1.上游单据是退货申请单，检验通知单基本数量应等于上游单据需检验分录的基本数量
 *
 */
public class InvInspectBillSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            this.checkBaseQty(dataEntity);
        }
    }

    private void checkBaseQty(ExtendedDataEntity dataEntity) {
        DynamicObject targetObj = dataEntity.getDataEntity();
        Long id = targetObj.getLong("id");
        String billType = targetObj.getDynamicObjectType().getName();

        // The tracker is asked for the sources of this single bill id. The result is keyed by
        // source entity type, with the source bill ids as values.
        Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(billType, new Long[]{id});
        if (sourceBills.isEmpty()) {
            return;
        }
        // Only the first key is used, so if the bill has sources of several types, the others are
        // not examined.
        String sourceBillType = sourceBills.keySet().stream().findFirst().get();

        if ("sm_returnapply".equals(sourceBillType)) {
            HashSet<Long> sourceIdSet = sourceBills.get(sourceBillType);
            DynamicObjectCollection sourceBillEntry = QueryServiceHelper.query(sourceBillType, "billentry.id entryid,billentry.materialmasterid materialmasterid,billentry.baseqty baseqty,billentry.qty qty,billentry.isinspect isinspect", new QFilter[]{new QFilter("id", "in", sourceIdSet)});
            MainEntityType sourceEntityType = MetadataServiceHelper.getDataEntityType(sourceBillType);

            Map<Long, BigDecimal> materialQtyMap = new HashMap<Long, BigDecimal>(8);
            for (DynamicObject sourceObj : sourceBillEntry) {
                // Rows not marked isinspect are left out of the totals, so their materials are not
                // compared.
                if (!sourceObj.getBoolean("isinspect")) {
                    continue;
                }
                Object material = sourceObj.get("materialmasterid");
                // The queried materialmasterid can come back as a DynamicObject or as a raw id, so
                // both forms are reduced to the id that keys the map.
                Object materialId = material instanceof DynamicObject ? ((DynamicObject) material).get("id") : material;
                BigDecimal mapBaseQty = materialQtyMap.get(materialId);
                BigDecimal baseQty = sourceObj.getBigDecimal("baseqty");
                // The first row for a material stores its base quantity, or zero when it is null,
                // and later rows add to it. For example, two inspected rows of one material with 5
                // and 3 give 8.
                mapBaseQty = mapBaseQty != null ? mapBaseQty.add(baseQty) : (baseQty == null ? BigDecimal.ZERO : baseQty);
                materialQtyMap.put((Long) materialId, mapBaseQty);
            }

            DynamicObjectCollection invInspectBillEntry = targetObj.getDynamicObjectCollection("billentry");
            for (DynamicObject obj : invInspectBillEntry) {
                // Target rows are matched by the material's master id so they line up with the
                // source materialmasterid keys.
                long masterId = obj.getDynamicObject("material").getLong("masterid.id");
                BigDecimal mapBaseQty = materialQtyMap.get(masterId);
                // Materials on this bill that are absent from the map are skipped, so extra
                // materials raise no error here.
                if (mapBaseQty != null) {
                    BigDecimal baseQty = obj.getBigDecimal("baseqty");
                    // Example: a source total of 8 minus target rows of 5 and 3 leaves 0 and
                    // passes, while 8 minus 5 leaves 3 and is reported.
                    materialQtyMap.put(masterId, mapBaseQty.subtract(baseQty));
                }
            }

            QFilter q = new QFilter("id", "in", materialQtyMap.keySet());
            // Materials are loaded by the map keys only to supply number and name for the
            // messages.
            DynamicObject[] materials = BusinessDataServiceHelper.load("bd_material", "number, name", new QFilter[]{q});
            Map<Long, DynamicObject> matMap = new HashMap<Long, DynamicObject>(8);
            for (DynamicObject mat : materials) {
                matMap.put(mat.getLong("id"), mat);
            }

            for (Map.Entry<Long, BigDecimal> entry : materialQtyMap.entrySet()) {
                BigDecimal baseQty = entry.getValue();
                // A non-zero balance is reported whether this bill has less or more than the
                // source, with one message per material.
                if (BigDecimal.ZERO.compareTo(baseQty) != 0) {
                    String name = matMap.get(entry.getKey()).getString("name");
                    String number =  matMap.get(entry.getKey()).getString("number");
                    String msg = ResManager.loadKDString("{0} {1} （{2}）基本数量需与{3} {4} （{5}）基本数量相等。", "InvInspectBillSaveValidator_0", "scmc-im-opplugin", new Object[]{targetObj.getString("billno"), name, number, sourceEntityType.getDisplayName().getLocaleValue(), name, number});
                    this.addErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
