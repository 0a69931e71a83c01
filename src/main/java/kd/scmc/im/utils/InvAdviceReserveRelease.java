/*
 * Undoes what a set of inventory balance advice bills holds elsewhere. releaseReservation finds
 * the msmod_reserve_record rows whose bal_id is one of the bills and deletes them through the
 * delete operation, turning a failed result into an exception. writeBackSourceBillQty finds the
 * open rows of each bill that a later bill of the same entity was pushed from, traces each to its
 * requisition entry through BalanceInvExecuteHelper, and subtracts the row's base quantity from
 * that entry's balancebaseqty, saving each requisition. Both methods read and write the database
 * per bill.
 */
package kd.scmc.im.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;

/**
 * 库存平衡建议的预留释放
 */
public class InvAdviceReserveRelease {

    /**
     * 释放平衡建议单占用的预留（删除其预留记录 msmod_reserve_record）
     */
    public static void releaseReserve(DynamicObject[] bills, boolean onlyOpenRows) {
        // Wraps the array as a list and delegates to releaseReservation.
        releaseReservation(Arrays.asList(bills));
    }

    /**
     * 释放平衡建议单占用的预留（删除其预留记录 msmod_reserve_record）
     */
    public static void releaseReservation(List<DynamicObject> bills) {
        List<Object> billIds = new ArrayList<>(bills.size());
        bills.forEach(bill -> billIds.add(bill.getPkValue()));
        // Only the record ids are queried; they are handed to the delete operation so its own
        // plugins run on each record.
        Object[] recordIds = QueryServiceHelper.query("msmod_reserve_record", "id", new QFilter("bal_id", "in", billIds).toArray())
            .stream().map(record -> record.get("id")).toArray();
        // With no matching records the delete operation is not called at all.
        if (recordIds.length == 0) {
            return;
        }
        OperationResult result = OperationServiceHelper.executeOperate("delete", "msmod_reserve_record", recordIds, OperateOption.create());
        // A failed delete is thrown as a KDBizException carrying the operation's message, which
        // stops the caller's flow.
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }

    /**
     * 本次下推的建议行（未取消、未关闭，且已保存的新建议行指向它）把基本数量还给追溯到的需求申请单行（balancebaseqty 减少）
     */
    public static void writeBackSourceBillQty(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            String entity = bill.getDataEntityType().getName();
            Set<Long> pushedIds = new HashSet<>();
            // Queries rows of the same entity whose source bill is this one; their srcbillentryid
            // values are the entry ids of this bill that have already been pushed down.
            QueryServiceHelper.query(entity, "entryentity.srcbillentryid", new QFilter("entryentity.srcbillentity", "=", entity)
                .and("entryentity.srcbillid", "=", bill.getPkValue()).toArray())
                .forEach(pushed -> pushedIds.add(pushed.getLong("entryentity.srcbillentryid")));
            List<Long> entryIds = new ArrayList<>();
            // Keeps only rows that are neither cancelled nor closed and that appear among the
            // pushed entry ids.
            bill.getDynamicObjectCollection("entryentity").stream()
                .filter(row -> !"B".equals(row.getString("iscancel")) && !"B".equals(row.getString("isclosed")))
                .filter(row -> pushedIds.contains(row.getLong("id")))
                .forEach(row -> entryIds.add(row.getLong("id")));
            // Maps each kept row id to its traced source, read here by the keys id for the
            // requisition bill and entryid for its entry.
            Map<Long, Map<String, Object>> sources = BalanceInvExecuteHelper.getEntryBFRowIdMap(entity,
                "entryentity", Arrays.asList((Long) bill.getPkValue()), entryIds);
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                Map<String, Object> source = sources.get(row.getLong("id"));
                // Rows that were filtered out have no source in the map and are skipped, as are
                // sources whose requisition bill cannot be loaded.
                DynamicObject requirement = source == null ? null
                    : BusinessDataServiceHelper.loadSingleFromCache(source.get("id"), "pm_requirapplybill", "");
                if (requirement == null) {
                    continue;
                }
                for (DynamicObject requirementRow : requirement.getDynamicObjectCollection("billentry")) {
                    // Matches the requisition entry by id; other entries of that bill are left
                    // unchanged.
                    if (requirementRow.getLong("id") == (Long) source.get("entryid")) {
                        // For example, balancebaseqty 10 with a row baseqty of 4 becomes 6.
                        BigDecimal qty = requirementRow.getBigDecimal("balancebaseqty").subtract(row.getBigDecimal("baseqty"));
                        requirementRow.set("balancebaseqty", qty);
                    }
                }
                // The requisition is saved once for each advice row traced to it.
                SaveServiceHelper.save(new DynamicObject[] {requirement});
            }
        }
    }
}
