/*
 * Writes one lot-in-track record for each bill entry row and sub-entry row that has a lot number.
 * Records are keyed by bill type and entry id: a record is created when none exists and
 * overwritten otherwise. Sub-entry rows come from afterentity, and their fields carry a 1 suffix.
 * Each record is saved by its own save call.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 批号入库追溯
 */
public class ImLotInTrackHelper {

    /**
     * 记录单据带入的批号（im_lotintrack）：分录及子分录（字段名后加1）有批号的行各一条，同一行重复处理时覆盖
     */
    public static void dealLotInTrack(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            String billType = bill.getDataEntityType().getName();
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                record(bill, billType, row, "");
                // afterentity is read only where the entry type declares it, so bills without
                // sub-entries go through the same loop.
                if (MetaDataHelper.isExistField(row.getDataEntityType(), "afterentity")) {
                    row.getDynamicObjectCollection("afterentity").forEach(afterRow -> record(bill, billType, afterRow, "1"));
                }
            }
        }
    }

    private static void record(DynamicObject bill, String billType, DynamicObject row, String suffix) {
        String lotNumber = row.getString("lotnumber" + suffix);
        if (lotNumber.isEmpty()) {
            return;
        }
        // The lookup uses only bill type and entry id, so running the same bill again updates the
        // same record instead of adding a new one.
        QFilter filter = new QFilter("billtype", "=", billType).and("billentryid", "=", row.getPkValue());
        DynamicObject track = BusinessDataServiceHelper.loadSingleFromCache("im_lotintrack", filter.toArray());
        if (track == null) {
            track = new DynamicObject(EntityMetadataCache.getDataEntityType("im_lotintrack"));
        }
        track.set("billtype", billType);
        track.set("billid", bill.getPkValue());
        track.set("billentryid", row.getPkValue());
        track.set("org", bill.get("org"));
        track.set("biztime", bill.get("biztime"));
        DynamicObject material = row.getDynamicObject("material" + suffix);
        // The track stores the masterid reference of the row's material, not the row's material
        // itself.
        track.set("material", material == null ? null : material.getDynamicObject("masterid"));
        track.set("lotnumber", lotNumber);
        track.set("producedate", row.get("producedate" + suffix));
        track.set("expirydate", row.get("expirydate" + suffix));
        SaveServiceHelper.save(new DynamicObject[] {track});
    }
}
