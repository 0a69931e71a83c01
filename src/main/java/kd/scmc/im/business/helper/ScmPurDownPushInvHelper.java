/*
 * Collects the base quantities to write back from entry rows sourced from the purchase module
 * receipt. They are grouped by source bill and summed per source entry.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 采购协同下推库存单据的反写
 */
public class ScmPurDownPushInvHelper {

    /** 采购模块收货单 */
    private static final String PUR_MODULE_RECEIPT = "pur_modulereceipt";

    /**
     * 反写参数：来源采购收货单ID -> {entity: 来源单据标识, entryqty: 来源分录ID -> 基本数量}；没有来自采购收货单的分录时为空
     */
    public static Map<Long, Map<String, Object>> buildWriteBackParam(DynamicObject[] bills) {
        Map<Long, Map<String, Object>> param = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                if (!PUR_MODULE_RECEIPT.equals(row.getString("srcbillentity"))) {
                    continue;
                }
                // Rows from other sources are skipped. The nested maps for a source bill are
                // created the first time that bill is seen.
                Map<String, Object> srcBill = param.computeIfAbsent(row.getLong("srcbillid"), k -> new HashMap<>(4));
                srcBill.put("entity", PUR_MODULE_RECEIPT);
                @SuppressWarnings("unchecked")
                Map<Long, BigDecimal> entryQty = (Map<Long, BigDecimal>) srcBill.computeIfAbsent("entryqty", k -> new HashMap<>(16));
                // merge adds up rows that point to the same source entry, e.g. base quantities 3
                // and 2 against one entry give 5.
                entryQty.merge(row.getLong("srcbillentryid"), row.getBigDecimal("baseqty"), BigDecimal::add);
            }
        }
        return param;
    }
}
