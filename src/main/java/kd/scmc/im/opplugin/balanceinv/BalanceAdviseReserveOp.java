/*
 * Keeps reservations in step with balance advice bills (im_balanceinv_advice), and only while
 * BalanceInvExecuteHelper reports that reservation is needed. Inside the transaction it compares
 * each bill's entry base quantities with the stored ones. It releases the reservations of changed
 * bills and keeps, in modifiedBillIds, the changed ids whose advice type is neither A nor F. At
 * transaction end, advice-type A bills get their still-unreserved entries reserved against source
 * requirement-apply bill rows through the reserveBatchFree service. The kept bills are re-reserved
 * by id, and their reservation records are then repointed from the advice rows to the source rows
 * by a batch SQL update. Any reservation failure throws KDBizException.
 */
package kd.scmc.im.opplugin.balanceinv;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.utils.InvAdviceReserveRelease;

public class BalanceAdviseReserveOp extends AbstractOperationServicePlugIn {
    /**
     * Entity number of the source bill type; it is both the demand side passed to the reserve
     * service and the value written to F_BILL_OBJ_ID.
     */
    public static final String PM_REQUIRAPPLYBILL = "pm_requirapplybill";

    private static Log logger = LogFactory.getLog(BalanceAdviseReserveOp.class);

    /**
     * 提单更改数量后，执行待发预留释放，这里记录预留释放的单据，后续重新对这些单据执行预占
     */
    private List<Long> modifiedBillIds = new ArrayList<>();

    /**
     * advicetype is loaded so both transaction hooks can filter bills by it.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("advicetype");
    }

    /**
     * 预出单单据如果更改了基本数量，自动取消待发预留，重新预留
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // modifiedBillIds carries bill ids from here to endOperationTransaction; it is reassigned
        // only when some bill's base quantity changed.
        boolean needReserve = BalanceInvExecuteHelper.getNeedReserve();
        // Both hooks check the switch on their own, so with it off neither releasing nor reserving
        // happens.
        if (needReserve) {
            // 基本数量变化后，执行待发预留释放
            DynamicObject[] bills = e.getDataEntities();
            List<Long> qtyModifiedBillIds = getQtyModifiedBillIds(bills);
            List<DynamicObject> billList = Arrays.stream(bills)
                    .filter(bill -> qtyModifiedBillIds.contains(bill.getLong("id")))
                    .collect(Collectors.toList());
            if (billList == null || billList.isEmpty()) {
                return;
            }

            // Release covers every changed bill, including types A and F, even though only some
            // are re-reserved by id below.
            InvAdviceReserveRelease.releaseReservation(billList);

            // Types A and F are left out of id-based re-reservation; type A bills are handled by
            // reservePreIn at transaction end instead.
            modifiedBillIds = billList.stream().filter(bill -> {
                String adviceType = bill.getString("advicetype");
                return !"A".equals(adviceType) && !"F".equals(adviceType);
            }).map(bill -> bill.getLong("id")).collect(Collectors.toList());
        }
    }

    /**
     * Returns ids of stored bills that have an entry whose in-memory base quantity differs from
     * the stored one, or an entry with no stored quantity. Bills with id 0, which are not yet
     * saved, are dropped before the query, so they never count.
     */
    private List<Long> getQtyModifiedBillIds(DynamicObject[] bills) {
        Map<Long, DynamicObject> billMap = Arrays.stream(bills)
                .filter(bill -> bill.getLong("id") != 0)
                .collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill));

        String selector = "id,entryentity.id,entryentity.baseqty";
        QFilter filter = new QFilter("id", "in", billMap.keySet());
        // The query is flattened: it yields one row per stored entry, carrying the bill id, entry
        // id and stored base quantity.
        DynamicObjectCollection oldBills = QueryServiceHelper.query("im_balanceinv_advice", selector, filter.toArray());

        List<Long> qtyModifiedBillIds = new ArrayList<>();
        if (oldBills == null) {
            return qtyModifiedBillIds;
        }

        // 是否更改了基本数量
        Map<Long, BigDecimal> entryBaseQtyMap = oldBills.stream()
                .collect(Collectors.toMap(bill -> bill.getLong("entryentity.id"),
                        bill -> bill.getBigDecimal("entryentity.baseqty")));
        // The loop runs once per stored entry row, so a bill with several entries is checked
        // several times and its id may be added more than once; callers only test membership.
        for (DynamicObject bill : oldBills) {
            // The stored row is swapped for the in-memory bill with the same id, so the entries
            // below hold the new values.
            bill = billMap.get(bill.getLong("id"));
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                BigDecimal newBaseQty = entry.getBigDecimal("baseqty");
                BigDecimal oldBaseQty = entryBaseQtyMap.get(entry.getLong("id"));
                // Example: stored 10 and new 10.00 compare equal, so the entry is unchanged; new 8
                // marks the bill; a newly added entry has no stored id, gives null, and also marks
                // the bill. The break stops at the first changed entry.
                if (oldBaseQty == null || oldBaseQty.compareTo(newBaseQty) != 0) {
                    qtyModifiedBillIds.add(bill.getLong("id"));
                    break;
                }
            }
        }

        return qtyModifiedBillIds;
    }

    /**
     * 预出单单据是指定供应商业务类型，根据单据行预留
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        boolean needReserve = BalanceInvExecuteHelper.getNeedReserve();
        if (needReserve) {
            DynamicObject[] dataEntities = e.getDataEntities();
            // Only advice type A bills go through source-row reservation.
            Set<Long> adviseIdSet = Arrays.stream(dataEntities).filter(data -> data.getString("advicetype").equals("A"))
                    .map(data -> data.getLong("id")).collect(Collectors.toSet());

            reservePreIn(adviseIdSet);

            // 重新预留时，同步更新预留记录
            if (modifiedBillIds != null && !modifiedBillIds.isEmpty()) {
                // The ids are copied into a List<Object> because that is the list type passed to
                // autoReserveByIds.
                List<Object> adviceIds = new ArrayList<>();
                adviceIds.addAll(modifiedBillIds);
                OperationResult result = ReserveService.autoReserveByIds("im_balanceinv_advice", adviceIds);
                if (!result.isSuccess()) {
                    throw new KDBizException(result.getMessage());
                }

                // Reserving by id ties the records to the advice rows; the update below moves them
                // onto the source rows.
                updateReservationRecord(dataEntities, modifiedBillIds);
            }
        }
    }

    /**
     * 释放后重新预留，将预留记录对应到源单单据
     *
     * @param dataEntities
     * @param modifiedIds
     */
    private void updateReservationRecord(DynamicObject[] dataEntities, List<Long> modifiedIds) {
        // Ids and entries are gathered only from bills that were re-reserved; the map lets each
        // parameter row find its advice entry's organisations.
        List<Long> billIdList = new ArrayList<>(dataEntities.length);
        List<Long> entryIdList = new ArrayList<>(dataEntities.length);
        Map<Long, DynamicObject> adviceEntryMap = new HashMap<>(dataEntities.length);

        for (DynamicObject adviseInfo : dataEntities) {
            long id = adviseInfo.getLong("id");
            if (modifiedIds.contains(id)) {
                billIdList.add(id);
                DynamicObjectCollection entries = adviseInfo.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entries) {
                    entryIdList.add(entry.getLong("id"));
                    adviceEntryMap.put(entry.getLong("id"), entry);
                }
            }
        }
        // The result is keyed by advice entry id; each value is read here for the source bill id
        // ("id"), the source entry id ("entryid") and the advice bill id ("tarbillid").
        Map<Long, Map<String, Object>> entrySourceInfo = BalanceInvExecuteHelper.getEntryBFRowIdMap(
                "im_balanceinv_advice", "entryentity", billIdList, entryIdList);

        List<Object[]> paramList = new ArrayList<>(entrySourceInfo.size());
        // With no source links, nothing is queried and no update runs.
        if (!entrySourceInfo.isEmpty()) {
            Set<Object> sourceEntryIds = new HashSet<>(entrySourceInfo.size());
            for (Map<String, Object> sourceInfo : entrySourceInfo.values()) {
                sourceEntryIds.add(sourceInfo.get("entryid"));
            }

            String billType = PM_REQUIRAPPLYBILL;
            QFilter qFilter = new QFilter("billentry.id", "in", sourceEntryIds);
            // Source bill numbers and sequences are fetched in a single query and keyed by source
            // entry id for lookup in the loop.
            DynamicObjectCollection sourceInfos = QueryServiceHelper.query(billType, "billentry.id,billno,billentry.seq",
                    qFilter.toArray());
            Map<Long, DynamicObject> sourceObjMap = sourceInfos.stream()
                    .collect(Collectors.toMap(info -> info.getLong("billentry.id"), info -> info));

            for (Map.Entry<Long, Map<String, Object>> entrySourceEntry : entrySourceInfo.entrySet()) {
                // The nine values follow the SQL placeholders in order: entity number, source bill
                // id, source entry id, bill number, entry sequence, demand org, inventory org,
                // then the advice bill id and advice entry id for the WHERE clause. A missing org
                // is written as 0.
                Object[] param = new Object[9];
                Long tarEntryId = entrySourceEntry.getKey();
                Map<String, Object> sourceInfoMap = entrySourceEntry.getValue();

                // 根据目标entryId，关联上源单单据信息返回
                param[0] = billType;
                param[1] = sourceInfoMap.get("id");
                Long entryId = (Long) sourceInfoMap.get("entryid");
                param[2] = entryId;
                DynamicObject sourceEntry = sourceObjMap.get(entryId);
                param[3] = sourceEntry.get("billno");
                param[4] = sourceEntry.get("billentry.seq");

                // 补充组织信息，没有组织时为0
                DynamicObject adviceEntry = adviceEntryMap.get(tarEntryId);
                // 需求组织
                param[5] = adviceEntry.getDynamicObject("demandorg") == null ? 0L
                        : adviceEntry.getDynamicObject("demandorg").getPkValue();
                // 货源组织
                param[6] = adviceEntry.getDynamicObject("invorg") == null ? 0L
                        : adviceEntry.getDynamicObject("invorg").getPkValue();

                // 更新where条件参数
                param[7] = sourceInfoMap.get("tarbillid");
                param[8] = tarEntryId;

                paramList.add(param);
            }
        }

        // One batched statement updates the reservation record rows matched by each advice bill id
        // and advice entry id pair.
        if (!paramList.isEmpty()) {
            StringBuilder sql = new StringBuilder(100);
            sql.append(
                    " UPDATE T_MSMOD_RESERVERECORD SET F_BILL_OBJ_ID = ?, F_BILL_ID = ?, F_BILLENTRY_ID = ?, F_BILL_NO = ?, F_BILLENTRY_SEQ = ?, F_R_SALE_ORG = ?,F_R_INVORG = ? WHERE F_BILL_ID = ? AND F_BILLENTRY_ID = ?");
            // The database route comes from the reservation record entity's metadata, so the
            // statement runs against that entity's database.
            String dbRouteKey = MetadataServiceHelper.getDataEntityType("msmod_reserve_record").getDBRouteKey();
            DB.executeBatch(DBRoute.of(dbRouteKey), sql.toString(), paramList);
        }
    }

    /**
     * 指定供应商业务类型，则同步生成预留记录
     *
     * @param adviseIdSet
     */
    private void reservePreIn(Set<Long> adviseIdSet) {
        // Returns immediately when no bills were passed.
        if (adviseIdSet == null || adviseIdSet.isEmpty()) {
            return;
        }

        // 过滤已经预留的分录，只对未预留的预出单分录进行操作
        QFilter filter = new QFilter("bal_id", "in", adviseIdSet);
        // Existing reservation records for these bills give the advice entry ids that are already
        // reserved.
        DynamicObjectCollection reservedAdvise = QueryServiceHelper.query("msmod_reserve_record", "bal_entryid", filter.toArray());
        Set<Long> reservedEntryIds = reservedAdvise.stream().map(info -> info.getLong("bal_entryid"))
                .collect(Collectors.toSet());

        filter = new QFilter("id", "in", adviseIdSet).and("advicetype", "=", "A");
        // The not-in condition is added only when some entries are reserved. Example: bill 1 has
        // entries 11 and 12 and a record exists for 11, so only entry 12 is selected.
        if (reservedEntryIds != null && !reservedEntryIds.isEmpty()) {
            filter = filter.and(
                    new QFilter("entryentity.id", "not in", reservedEntryIds));
        }

        StringBuilder selectorBuilder = new StringBuilder();
        selectorBuilder.append("id,entryentity.id,entryentity.material,entryentity.baseqty");
        DynamicObjectCollection adviseCol = QueryServiceHelper.query(this.getClass().getName(),
                "im_balanceinv_advice", selectorBuilder.toString(), filter.toArray(), "");
        if (adviseCol == null || adviseCol.isEmpty()) {
            return;
        }

        // Rows are flattened one per entry, so keying by entry id gives each entry's row for
        // building its parameters.
        Map<Long, DynamicObject> entry2ObjMap = new HashMap<>();
        for (DynamicObject adviseInfo : adviseCol) {
            entry2ObjMap.put(adviseInfo.getLong("entryentity.id"), adviseInfo);
        }

        List<Long> billIdList = new ArrayList<>(adviseCol.size());
        List<Long> entryIdList = new ArrayList<>(adviseCol.size());
        for (DynamicObject adviseInfo : adviseCol) {
            billIdList.add(adviseInfo.getLong("id"));
            entryIdList.add(adviseInfo.getLong("entryentity.id"));
        }

        // 构造预留记录需要的信息
        Map<Long, Map<String, Object>> entryIdSoueceMap = BalanceInvExecuteHelper
                .getEntryBFRowIdMap("im_balanceinv_advice", "entryentity", billIdList, entryIdList);
        // 根据源单单据信息构造预留参数
        List<Map<String, Object>> reserveParamList = new ArrayList<>(adviseCol.size());
        // One request is built per entry that has source info; entries with no source link get no
        // reservation.
        for (Map.Entry<Long, Map<String, Object>> entryIdEntry : entryIdSoueceMap.entrySet()) {
            DynamicObject adviseInfo = entry2ObjMap.get(entryIdEntry.getKey());
            Map<String, Object> entryInfoMap = entryIdEntry.getValue();
            Map<String, Object> paramMap = getReserveParam(adviseInfo, entryInfoMap);
            reserveParamList.add(paramMap);
        }

        if (!reserveParamList.isEmpty()) {
            Map reserveResult = invokeReserveService(PM_REQUIRAPPLYBILL, reserveParamList);
            // Only an explicit false fails; a result without a "success" key passes this check.
            if (Boolean.FALSE.equals(reserveResult.get("success"))) {
                StringBuilder stepErrorMsg = new StringBuilder();
                // The error text is a localised prefix followed by the service's errMsg.
                stepErrorMsg.append(ResManager.loadKDString("预留失败：", "BalanceAdviseSaveOp_0", "scmc-im-business"));
                stepErrorMsg.append(reserveResult.get("errMsg")).append("\n");

                throw new KDBizException(stepErrorMsg.toString());
            }
        }

    }

    /**
     * Calls the reserveBatchFree business service with the advice entity, the given source entity
     * number, a fixed false flag and the request list. It logs both the request and the reply,
     * then parses the JSON reply into a raw Map.
     */
    @SuppressWarnings("unchecked")
    private Map invokeReserveService(String entityNum, List<Map<String, Object>> reserveParamList) {
        logger.info("传递给预留接口参数为：" + reserveParamList);
        String resultJson = (String) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "ReserveService",
                "reserveBatchFree", new Object[]{"im_balanceinv_advice", entityNum, false, reserveParamList});
        logger.info("给预留接口返回结果为：" + resultJson);
        @SuppressWarnings("rawtypes")
        Map reserveResult = SerializationUtils.fromJsonString(resultJson, Map.class);
        return reserveResult;
    }

    /**
     * Builds one reservation request. Source bill, entry and sequence come from the helper's info;
     * advice bill and entry ids, material and base quantity come from the queried row. qty and
     * qty2nd are zero, org is 0 and isPredict is true. The initial capacity 11 matches the eleven
     * keys.
     */
    private Map<String, Object> getReserveParam(DynamicObject adviseInfo, Map<String, Object> sourceInfoMap) {
        Map<String, Object> paramMap = new HashMap<>(11);
        Object billId = sourceInfoMap.get("id");
        Object entryId = sourceInfoMap.get("entryid");
        Object seq = sourceInfoMap.get("seq");
        paramMap.put("billId", billId);
        paramMap.put("billEntryId", entryId);
        paramMap.put("billEntrySeq", seq);
        paramMap.put("invId", adviseInfo.get("id"));
        paramMap.put("invEntryId", adviseInfo.get("entryentity.id"));
        paramMap.put("baseQty", adviseInfo.get("entryentity.baseqty"));
        paramMap.put("qty", BigDecimal.ZERO);
        paramMap.put("qty2nd", BigDecimal.ZERO);
        paramMap.put("org", 0L);
        paramMap.put("material", adviseInfo.get("entryentity.material"));
        paramMap.put("isPredict", true);
        return paramMap;
    }
}
