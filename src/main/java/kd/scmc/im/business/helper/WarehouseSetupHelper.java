/*
 * Keeps default warehouses in step with warehouse setups. loadMaterialEntryMap queries which
 * materials and material groups each setup lists. syncDefaultWarehouse uses that map to create
 * default warehouse records or point them at the setup's warehouse, per organization. An item is
 * identified by a key of field name and id built by entryKey, and a material takes precedence over
 * a group. Changed records are collected and saved together at the end.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 仓库设置（仓库主页）帮助类
 */
public class WarehouseSetupHelper {

    private static final String MATERIAL = "materialnumber";
    private static final String MATERIAL_GROUP = "materialgrpnumber";

    /**
     * 仓库设置的物料明细：仓库设置 id -> (“物料字段,物料或物料分类 id” -> 明细 id)
     */
    public static Map<Long, Map<String, Long>> loadMaterialEntryMap(List<Object> setupIds) {
        Map<Long, Map<String, Long>> materialEntryMap = new HashMap<>();
        String fields = "id,materialentity.id entryid,materialentity.materialnumber,materialentity.materialgrpnumber";
        for (DynamicObject row : QueryServiceHelper.query("im_warehousesetup", fields, new QFilter("id", "in", setupIds).toArray())) {
            // A setup gets a map entry even when it has no material rows.
            Map<String, Long> entries = materialEntryMap.computeIfAbsent(row.getLong("id"), k -> new HashMap<>());
            // The query flattens the entries into one row per material entry. A row with neither
            // material nor group gives a null key and is skipped.
            String key = entryKey(row.getLong("materialentity.materialnumber"), row.getLong("materialentity.materialgrpnumber"));
            if (key != null) {
                entries.put(key, row.getLong("entryid"));
            }
        }
        return materialEntryMap;
    }

    /**
     * 把仓库设置中所列物料、物料分类的默认仓库（im_defaultwarehouse）同步为该仓库：没有默认仓库的新增，
     * 已有其他默认仓库的在 isCover 时改为该仓库（并清空默认仓位）
     */
    public static void syncDefaultWarehouse(DynamicObject[] setups, Map<Long, Map<String, Long>> materialEntryMap, boolean isCover) {
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject setup : setups) {
            // Setups missing from the map, such as ids that were not passed to
            // loadMaterialEntryMap, are skipped.
            Map<String, Long> entries = materialEntryMap.get(setup.getLong("id"));
            if (entries == null) {
                continue;
            }
            DynamicObject warehouse = setup.getDynamicObject("warehouse");
            // Defaults are loaded once per setup and are not shared between setups of the same
            // organization.
            Map<String, DynamicObject> defaults = loadDefaultWarehouses(setup.getDynamicObject("org").getPkValue());
            for (DynamicObject entry : setup.getDynamicObjectCollection("materialentity")) {
                DynamicObject material = entry.getDynamicObject(MATERIAL);
                DynamicObject materialGroup = entry.getDynamicObject(MATERIAL_GROUP);
                String key = entryKey(material == null ? 0L : (Long) material.getPkValue(),
                        materialGroup == null ? 0L : (Long) materialGroup.getPkValue());
                // Only entries found in the loaded map are synced, so rows that exist in memory
                // but were not in the query result are ignored.
                if (key == null || !entries.containsKey(key)) {
                    continue;
                }
                // For example, an entry with material 7 and group 3 gives the key materialnumber,7
                // and writes the material field.
                String field = material != null ? MATERIAL : MATERIAL_GROUP;
                DynamicObject target = material != null ? material : materialGroup;
                DynamicObject defaultWarehouse = defaults.get(key);
                DynamicObject current = defaultWarehouse == null ? null : defaultWarehouse.getDynamicObject("defaultwarehouse");
                // Three cases. With no default record yet, a new one is created. A record that
                // already has a warehouse is kept unless isCover is set and it points to a
                // different warehouse. Any other record gets the new warehouse, and its location
                // is cleared.
                if (defaultWarehouse == null) {
                    defaultWarehouse = BusinessDataServiceHelper.newDynamicObject("im_defaultwarehouse");
                    defaultWarehouse.set("org", setup.getDynamicObject("org"));
                    defaultWarehouse.set(field, target);
                } else if (current != null && (!isCover || warehouse.getPkValue().equals(current.getPkValue()))) {
                    continue;
                } else {
                    defaultWarehouse.set("defaultlocation", null);
                }
                defaultWarehouse.set("defaultwarehouse", warehouse);
                changed.add(defaultWarehouse);
            }
        }
        if (!changed.isEmpty()) {
            // The save is skipped when nothing changed.
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 组织的默认仓库设置：“物料字段,物料或物料分类 id” -> 默认仓库设置（同一物料取先读到的一条）
     */
    private static Map<String, DynamicObject> loadDefaultWarehouses(Object orgId) {
        Map<String, DynamicObject> defaults = new HashMap<>();
        for (DynamicObject defaultWarehouse : BusinessDataServiceHelper.load("im_defaultwarehouse",
                "org,materialnumber,materialgrpnumber,defaultwarehouse,defaultlocation", new QFilter("org", "=", orgId).toArray())) {
            for (String field : new String[] {MATERIAL, MATERIAL_GROUP}) {
                if (defaultWarehouse.getLong(field) != 0L) {
                    // A record with both fields set is indexed under both keys, and putIfAbsent
                    // keeps the first record read for each key.
                    defaults.putIfAbsent(field + "," + defaultWarehouse.getLong(field), defaultWarehouse);
                }
            }
        }
        return defaults;
    }

    private static String entryKey(long materialId, long materialGroupId) {
        // A material takes precedence when both ids are set; when both are 0 the key is null.
        if (materialId != 0L) {
            return MATERIAL + "," + materialId;
        }
        return materialGroupId != 0L ? MATERIAL_GROUP + "," + materialGroupId : null;
    }
}
