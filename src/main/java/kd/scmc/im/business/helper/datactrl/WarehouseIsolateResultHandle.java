/*
 * Warehouse isolation rule. A warehouse whose setup names keepers may only be used by those
 * keepers. The rule collects the warehouses of the chosen org that are reserved for other users.
 * It returns every bd_warehouse ID except those, or null when none are reserved elsewhere.
 */
package kd.scmc.im.business.helper.datactrl;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 仓库隔离：仓库设置了库管员的仓库只允许这些库管员使用，其余仓库都可使用。
 * 调出仓库取调出组织、调出库管员，其余取组织、库管员。
 */
public class WarehouseIsolateResultHandle extends DataCtrlSchemeResultHandle {

    @Override
    public Set<Long> getAllowedIds(DynamicObject bill, DynamicObject row, String fieldPath) {
        // Only paths ending in ".outwarehouse" read outorg and outoperator.
        boolean out = fieldPath.endsWith(".outwarehouse");
        DynamicObject org = bill.getDynamicObject(out ? "outorg" : "org");
        if (org == null) {
            return null;
        }
        DynamicObject keeper = bill.getDynamicObject(out ? "outoperator" : "operator");
        // The keeper's operatorid is matched against the setup users. With no keeper, user is 0,
        // so every warehouse with keepers is treated as isolated.
        long user = keeper == null ? 0L : keeper.getLong("operatorid");
        // 隔离给其他库管员的仓库
        Set<Long> isolated = getWarehouseKeepers(org.getPkValue()).entrySet().stream()
            .filter(e -> !e.getValue().isEmpty() && !e.getValue().contains(user)).map(Map.Entry::getKey)
            .collect(Collectors.toSet());
        // No warehouse is reserved for another user, so the rule does not control the field.
        if (isolated.isEmpty()) {
            return null;
        }
        // For example, keepers {1:[7], 2:[]} with user 9 isolate warehouse 1, so all warehouses
        // except 1 are returned. The query is not limited to the org.
        return QueryServiceHelper.query("bd_warehouse", "id", new QFilter("id", "not in", isolated).toArray()).stream()
            .map(w -> w.getLong("id")).collect(Collectors.toSet());
    }
}
