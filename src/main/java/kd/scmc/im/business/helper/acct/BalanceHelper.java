/*
 * Reverses stock balances when bills are un-audited. unAuditBalanceUpdate loads each bill and uses
 * its inventory scheme to choose a sign: -1 takes back the quantities of inbound rows, and +1
 * restores those of outbound rows. updateRows decides which rows carry each direction. These are
 * either the main entry rows, or the afterentity sub-rows, whose field names take the suffix "1".
 * updateBalance finds or creates the im_invbalance record that matches the org and the five
 * dimensions, applies the signed quantities and saves at once, so each row costs one query and one
 * save.
 */
package kd.scmc.im.business.helper.acct;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.helper.MetaDataHelper;

/**
 * 即时库存（im_invbalance）：按库存组织及仓库、仓位、物料、批号、货主记录基本数量和数量
 */
public class BalanceHelper {

    /**
     * Compared in order against the row's fields (plus the suffix) to find the matching balance
     * record, and copied onto a new record when none matches.
     */
    private static final String[] DIMENSIONS = {"warehouse", "location", "material", "lotnumber", "owner"};

    /**
     * 反审核：按单据的库存事务，减回审核时入库的数量，加回审核时出库的数量
     */
    public static void unAuditBalanceUpdate(String formId, List<Long> billIds) {
        // Bills are loaded by ID with no explicit field list. A bill without an inventory scheme
        // is skipped and changes nothing.
        for (DynamicObject bill : BusinessDataServiceHelper.load(formId, "", new QFilter("id", "in", billIds).toArray())) {
            DynamicObject invScheme = bill.getDynamicObject("invscheme");
            if (invScheme == null) {
                continue;
            }
            if (invScheme.getBoolean("isinupdate")) {
                // Inbound quantities are subtracted. For example, a row with baseqty 5 against a
                // balance of 12 leaves 7.
                updateRows(formId, bill, true, BigDecimal.ONE.negate());
            }
            if (invScheme.getBoolean("isoutupdate")) {
                // Outbound quantities are added back, so the same row would raise 12 to 17. A
                // scheme that sets both flags runs both passes.
                updateRows(formId, bill, false, BigDecimal.ONE);
            }
        }
    }

    /**
     * 转换类单据的一个方向在物料明细、另一个方向在子分录（字段名后加1）：组装单的组装后物料入库，
     * 拆卸单、调整单的子分录入库。其余单据的入库、出库都在物料明细上。
     */
    private static void updateRows(String formId, DynamicObject bill, boolean in, BigDecimal sign) {
        DynamicObject org = bill.getDynamicObject("org");
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            // Bills whose entry has no afterentity field keep both directions on the main rows.
            if (!MetaDataHelper.isExistField(row.getDataEntityType(), "afterentity")) {
                updateBalance(org, row, "", sign);
            } else if (in == "im_assembbill".equals(formId)) {
                updateBalance(org, row, "", sign);
            } else {
                row.getDynamicObjectCollection("afterentity").forEach(afterRow -> updateBalance(org, afterRow, "1", sign));
            }
        }
    }

    private static void updateBalance(DynamicObject org, DynamicObject row, String suffix, BigDecimal sign) {
        // A null org filters on 0L. Only org and material are filtered in the query; the other
        // dimensions are compared in memory below.
        QFilter filter = new QFilter("org", "=", org == null ? 0L : org.getPkValue())
            .and("material", "=", row.getLong("material" + suffix));
        DynamicObject balance = null;
        for (DynamicObject candidate : BusinessDataServiceHelper.load("im_invbalance", "", filter.toArray())) {
            boolean same = true;
            for (String dimension : DIMENSIONS) {
                // Once one dimension differs, same stays false for the rest of the loop. The first
                // candidate that matches all five is used.
                same = same && dimensionKey(candidate, dimension).equals(dimensionKey(row, dimension + suffix));
            }
            if (same) {
                balance = candidate;
                break;
            }
        }
        // No match: a fresh record is built with the org and the row's dimension values, and its
        // quantities are adjusted below.
        if (balance == null) {
            balance = new DynamicObject(EntityMetadataCache.getDataEntityType("im_invbalance"));
            balance.set("org", org);
            for (String dimension : DIMENSIONS) {
                balance.set(dimension, row.get(dimension + suffix));
            }
        }
        // Adds the signed row quantity, e.g. 12 + 5 × (-1) = 7. Both baseqty and qty are changed
        // by the same sign.
        balance.set("baseqty", balance.getBigDecimal("baseqty").add(row.getBigDecimal("baseqty" + suffix).multiply(sign)));
        balance.set("qty", balance.getBigDecimal("qty").add(row.getBigDecimal("qty" + suffix).multiply(sign)));
        // Saving each row on its own means that a later row with the same dimensions loads the
        // record after this update.
        SaveServiceHelper.save(new DynamicObject[] {balance});
    }

    /**
     * Turns a reference into its primary key and any other value into text; null becomes "", so
     * two empty fields compare equal.
     */
    private static String dimensionKey(DynamicObject obj, String field) {
        Object value = obj.get(field);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? "" : value.toString();
    }
}
