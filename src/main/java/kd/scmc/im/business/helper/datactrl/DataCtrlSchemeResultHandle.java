/*
 * Base of the data-control rules that InvBizDataCtrlHelper combines. Each rule returns the IDs a
 * bill field may use, or null when it does not control that field. getWarehouseKeepers gives
 * subclasses one organization's warehouse-to-keeper-users map, built from its warehouse setups.
 */
package kd.scmc.im.business.helper.datactrl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据管控方案的结果处理：一条管控规则下，单据字段可以使用的数据
 */
public abstract class DataCtrlSchemeResultHandle {

    /**
     * 单据字段可以使用的数据ID，null 表示该规则不管控
     *
     * @param bill 单据
     * @param row 字段所在的分录行，按单据取数时为 null
     * @param fieldPath 字段路径，如 billentry.warehouse、billentry.afterentity.material1.masterid
     */
    public abstract Set<Long> getAllowedIds(DynamicObject bill, DynamicObject row, String fieldPath);

    /**
     * 组织的仓库设置中各仓库设置的库管员（用户）：仓库ID -> 用户ID
     */
    protected static Map<Long, Set<Long>> getWarehouseKeepers(Object orgId) {
        Map<Long, Set<Long>> keepers = new HashMap<>(16);
        // The query flattens the operator entries, so a warehouse appears once per keeper entry.
        for (DynamicObject row : QueryServiceHelper.query("im_warehousesetup", "warehouse, operatorentity.operatoruser user",
            new QFilter("org", "=", orgId).toArray())) {
            // The set is created before the zero check, so a warehouse setup without keepers still
            // maps to an empty set. The isolation rule treats an empty set as open to everyone.
            Set<Long> users = keepers.computeIfAbsent(row.getLong("warehouse"), k -> new HashSet<>());
            if (row.getLong("user") != 0L) {
                users.add(row.getLong("user"));
            }
        }
        return keepers;
    }
}
