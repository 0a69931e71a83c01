/*
 * Tells whether a material, or any entry row of a bill, is serial-managed. It also writes the
 * serial numbers of one bill entry into a bill-to-serial relation record. That record is found by
 * bill type, bill id, entry key and entry id, created if missing, refilled from the given maps,
 * and saved in one call.
 */
package kd.scmc.im.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 序列号帮助类
 */
public class SerialNumberHelper {

    /**
     * 物料（库存信息）是否启用序列号管理
     */
    public static boolean isEnableSerial(DynamicObject material) {
        return material != null && material.getBoolean("enableserial");
    }

    /**
     * 单据是否有启用序列号管理的物料
     */
    public static boolean isInvBillEnableSerial(DynamicObject bill) {
        // A row with no material counts as not serial-managed.
        return bill.getDynamicObjectCollection("billentry").stream().anyMatch(row -> isEnableSerial(row.getDynamicObject("material")));
    }

    /**
     * 记录单据分录的序列号（sbs_billsnrelation），替换该分录原有的序列号；序列号的键为 snnumber、seq、invorg、imei、meid
     */
    public static void quickBatchInputSerialNumber(String billEntity, Object billId, String entryKey, Object entryId,
        String srcBillEntity, Long srcBillId, String srcEntryKey, Long srcEntryId, Object materialId, List<Map<String, Object>> sns) {
        // These four values identify the relation, so a second call for the same entry reuses the
        // same record.
        QFilter filter = new QFilter("billtype", "=", billEntity).and("billid", "=", billId).and("entrykey", "=", entryKey)
            .and("entryid", "=", entryId);
        DynamicObject relation = BusinessDataServiceHelper.loadSingleFromCache("sbs_billsnrelation", filter.toArray());
        if (relation == null) {
            relation = new DynamicObject(EntityMetadataCache.getDataEntityType("sbs_billsnrelation"));
        }
        relation.set("billtype", billEntity);
        relation.set("billid", billId);
        relation.set("entrykey", entryKey);
        relation.set("entryid", entryId);
        relation.set("srcbilltype", srcBillEntity);
        relation.set("srcbillid", srcBillId);
        relation.set("srcentrykey", srcEntryKey);
        relation.set("srcentryid", srcEntryId);
        relation.set("material_id", materialId);
        DynamicObjectCollection rows = relation.getDynamicObjectCollection("entryentity");
        // Clearing first makes the given list replace the earlier serial numbers rather than add
        // to them. An empty list leaves the relation with no rows.
        rows.clear();
        for (Map<String, Object> sn : sns) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            // Each map key is used as a field name on the new row, with the map value as that
            // field's value.
            sn.forEach(row::set);
            rows.add(row);
        }
        SaveServiceHelper.save(new DynamicObject[] {relation});
    }
}
