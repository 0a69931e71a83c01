/*
 * Supports balance-inventory execution. It reads the reserve switch and fills the purchase,
 * settlement and receiving organizations on purchase-advice entries, using caches that the caller
 * owns. It also traces entry rows back through their source chain to requirement-application rows.
 * Every hop of the trace loads a bill through the platform cache with findRow: first within the
 * same entity, then one step into the requirement application bill.
 */
package kd.scmc.im.business.balanceinv;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.SupplyChainParameterHelper;

/**
 * 平衡库存执行帮助类
 */
public class BalanceInvExecuteHelper {

    private static final String REQUIRAPPLYBILL = "pm_requirapplybill";

    /**
     * 平衡库存是否预留：供应链应用级参数 BALINVRESERVE
     */
    public static boolean getNeedReserve() {
        return SupplyChainParameterHelper.getEnableScmParam("BALINVRESERVE");
    }

    /**
     * 采购建议分录的组织：采购组织为空时取平衡的组织；结算组织取采购组织的核算组织（没有时为采购组织），收货组织取平衡的组织
     */
    public static void handlePurAdvice(DynamicObject entry, Long balanceOrgId, Map<Long, Long> purOrg2AccountOrgCache,
        Map<Long, Long> purOrg2InvOrgCache) {
        // A purorg id of 0 means the field is empty, so the balance organization is used instead.
        // For example, purorg 0 with balanceOrgId 100 gives purOrgId 100.
        long purOrgId = entry.getLong("purorg") == 0L ? balanceOrgId : entry.getLong("purorg");
        // The caller keeps these caches across entries, so the company lookup runs once per
        // purchase organization. When the company map has no id, the purchase organization is its
        // own settlement organization.
        Long accountOrgId = purOrg2AccountOrgCache.computeIfAbsent(purOrgId, orgId -> {
            Object companyId = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true).get("id");
            return companyId == null ? orgId : (Long) companyId;
        });
        // The cached value is fixed on first use, so a purchase organization already in the cache
        // keeps the balance organization it was first stored with.
        Long invOrgId = purOrg2InvOrgCache.computeIfAbsent(purOrgId, orgId -> balanceOrgId);
        entry.set("purorg_id", purOrgId);
        entry.set("settleorg_id", accountOrgId);
        entry.set("rcvorg_id", invOrgId);
    }

    /**
     * 分录行追溯到的需求申请单（pm_requirapplybill）行：目标分录ID -> {id, entryid, seq, tarbillid}；
     * 按分录行的来源（srcbillentity、srcbillid、srcbillentryid）逐级向上追溯，追溯不到需求申请单的行不在结果中
     */
    public static Map<Long, Map<String, Object>> getEntryBFRowIdMap(String entity, String entryKey, List<Long> billIds,
        List<Long> entryIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        for (Long billId : billIds) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(billId, entity, "");
            if (bill == null) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                // Only rows whose id is listed in entryIds are traced; the other rows of the same
                // bill are ignored.
                if (!entryIds.contains(row.getLong("id"))) {
                    continue;
                }
                DynamicObject sourceRow = row;
                String sourceEntity = row.getString("srcbillentity");
                Object sourceBillId = row.get("srcbillid");
                // Walks back while the source is another bill of the same entity. The walk ends
                // when the source entity differs or a hop fails to load; a failed hop leaves an
                // empty source entity.
                while (sourceRow != null && entity.equals(sourceEntity)) {
                    sourceRow = findRow(entity, sourceRow.get("srcbillid"), entryKey, sourceRow.getLong("srcbillentryid"));
                    sourceEntity = sourceRow == null ? "" : sourceRow.getString("srcbillentity");
                    sourceBillId = sourceRow == null ? null : sourceRow.get("srcbillid");
                }
                // The requirement row is looked up only when the walk stopped at a row sourced
                // from the requirement application bill. In that case sourceBillId already holds
                // the requirement bill id, which is stored as id.
                DynamicObject requireRow = sourceRow == null || !REQUIRAPPLYBILL.equals(sourceEntity) ? null
                    : findRow(REQUIRAPPLYBILL, sourceBillId, "billentry", sourceRow.getLong("srcbillentryid"));
                if (requireRow != null) {
                    Map<String, Object> source = new HashMap<>(4);
                    source.put("id", sourceBillId);
                    source.put("entryid", requireRow.getLong("id"));
                    source.put("seq", requireRow.getInt("seq"));
                    source.put("tarbillid", billId);
                    result.put(row.getLong("id"), source);
                }
            }
        }
        return result;
    }

    /**
     * Loads the bill through the cache and scans its entry collection for the row id. A missing
     * bill or row gives null, which ends the trail for the caller.
     */
    private static DynamicObject findRow(String entity, Object billId, String entryKey, long entryId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(billId, entity, "");
        return bill == null ? null : bill.getDynamicObjectCollection(entryKey).stream().filter(r -> r.getLong("id") == entryId)
            .findFirst().orElse(null);
    }
}
