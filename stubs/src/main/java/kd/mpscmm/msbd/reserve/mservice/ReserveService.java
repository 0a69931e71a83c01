/*
 * Stand-in for the reservation app's service (mpscmm): a reservation is a stored
 * msmod_reserve_record (bill_obj_id, bill_id, billentry_id: what it is for; bal_id, bal_entryid:
 * the balance advice row that holds it; material, baseqty).
 */
package kd.mpscmm.msbd.reserve.mservice;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReserveService {

    /** Reserves every row of the bills that holds no reservation yet, for the bills themselves. */
    public static OperationResult autoReserveByIds(String entityNumber, List<Object> billIds) {
        OperationResult result = new OperationResult();
        for (Object billId : billIds) {
            DynamicObject bill = Store.load(entityNumber, billId);
            if (bill == null) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                if (QueryServiceHelper.exists("msmod_reserve_record", new QFilter("bal_entryid", "=", row.getPkValue()).toArray())) {
                    continue;
                }
                reserve(entityNumber, billId, row.getPkValue(), billId, row.getPkValue(), null, row.get("material"), row.get("baseqty"));
                result.getSuccessPkIds().add(billId);
            }
        }
        return result;
    }

    /** Stand-in: stores one reservation record. */
    public static void reserve(String billEntity, Object billId, Object billEntryId, Object balId, Object balEntryId, Object billEntrySeq,
        Object material, Object baseQty) {
        DynamicObject record = new DynamicObject(Store.type("msmod_reserve_record"));
        record.set("bill_obj_id", billEntity);
        record.set("bill_id", billId);
        record.set("billentry_id", billEntryId);
        record.set("billentry_seq", billEntrySeq);
        record.set("bal_id", balId);
        record.set("bal_entryid", balEntryId);
        record.set("material", material);
        record.set("baseqty", baseQty);
        Store.save(record);
    }
}
