/*
 * Warehouse scope rule by keeper. It allows only the warehouses whose setup in the chosen org
 * lists the bill keeper's user. For paths ending in ".outwarehouse" it reads outorg and
 * outoperator instead. A missing org or keeper gives null.
 */
package kd.scmc.im.business.helper.datactrl;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 仓库人员范围：库管员可以使用的仓库是仓库设置中设置了该库管员的仓库。
 * 调出仓库取调出组织、调出库管员，其余取组织、库管员。
 */
public class WarehousePeopleScopeResultHandle extends DataCtrlSchemeResultHandle {

    /**
     * 库管员未在任何仓库设置中时，true 为没有可用仓库，false 为不管控
     */
    private final boolean strict;

    public WarehousePeopleScopeResultHandle(boolean strict) {
        this.strict = strict;
    }

    @Override
    public Set<Long> getAllowedIds(DynamicObject bill, DynamicObject row, String fieldPath) {
        boolean out = fieldPath.endsWith(".outwarehouse");
        DynamicObject org = bill.getDynamicObject(out ? "outorg" : "org");
        DynamicObject keeper = bill.getDynamicObject(out ? "outoperator" : "operator");
        if (org == null || keeper == null) {
            return null;
        }
        long user = keeper.getLong("operatorid");
        // The keeper's operatorid is matched against each warehouse's set of setup users.
        Set<Long> warehouses = getWarehouseKeepers(org.getPkValue()).entrySet().stream()
            .filter(e -> e.getValue().contains(user)).map(Map.Entry::getKey).collect(Collectors.toSet());
        // For example, a keeper listed in no setup gets null (no control) with strict=false, and
        // an empty set (no warehouse allowed) with strict=true.
        return warehouses.isEmpty() && !strict ? null : warehouses;
    }
}
