/*
 * Loads an organization's warehouse setups keyed by warehouse id, and lists the location ids
 * defined on a warehouse.
 */
package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 仓库帮助类
 */
public class WarehouseHelper {

    /**
     * 组织下行中仓库字段所列仓库的仓库设置（行中没有仓库时为组织的全部仓库设置），按仓库 id
     */
    public static Map<Long, DynamicObject> getAllWarehouseSetup(Long orgId, DynamicObjectCollection rows, String warehouseField) {
        // Rows with no warehouse are ignored. If no row has one, the filter stays on org alone and
        // every setup of the organization is returned.
        Set<Object> warehouseIds = rows.stream().map(row -> row.getDynamicObject(warehouseField)).filter(Objects::nonNull)
                .map(DynamicObject::getPkValue).collect(Collectors.toSet());
        QFilter filter = new QFilter("org", "=", orgId);
        if (!warehouseIds.isEmpty()) {
            filter.and("warehouse", "in", warehouseIds);
        }
        Map<Long, DynamicObject> setups = new HashMap<>();
        // Only org and warehouse are loaded. If two setups share a warehouse, the one read later
        // replaces the earlier one in the map.
        for (DynamicObject setup : BusinessDataServiceHelper.loadFromCache("im_warehousesetup", "org,warehouse", filter.toArray()).values()) {
            setups.put(setup.getLong("warehouse"), setup);
        }
        return setups;
    }

    /**
     * 仓库下的仓位（bd_warehouse.entryentity.location）
     */
    public static List<Long> getLocationIds(Object warehouseId) {
        // The query gives one row per location entry; rows with an empty location read as 0 and
        // are dropped.
        return QueryServiceHelper.query("bd_warehouse", "entryentity.location", new QFilter("id", "=", warehouseId).toArray())
                .stream().map(row -> row.getLong("entryentity.location")).filter(id -> id != 0L).collect(Collectors.toList());
    }
}
