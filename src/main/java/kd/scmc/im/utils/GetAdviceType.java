/*
 * Collects the primary keys of entry rows flagged iscenterpur from a batch of bills, optionally
 * limited to a set of selected entry ids.
 */
package kd.scmc.im.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 平衡建议类型
 */
public class GetAdviceType {

    /**
     * 采购关注（集中采购，iscenterpur）的建议行ID；selectEntryIds 为空时取全部行
     */
    public static Set<Object> getCenterPurEntryIds(Set<String> selectEntryIds, DynamicObject[] bills) {
        Set<Object> entryIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                // Selected ids arrive as strings, so each row key is compared through
                // String.valueOf; a null set selects every row of every bill.
                boolean selected = selectEntryIds == null || selectEntryIds.contains(String.valueOf(row.getPkValue()));
                if (selected && row.getBoolean("iscenterpur")) {
                    entryIds.add(row.getPkValue());
                }
            }
        }
        return entryIds;
    }
}
