/*
 * Merges several control rules into one answer for a bill field. Each handle is asked for its
 * allowed IDs, and every set that is not null is intersected, so a value must pass every rule that
 * controls it. getDataByDataCtrl asks once at bill level with no row. checkData asks once per
 * entry row and climbs from the row to its bill. getEntityTypeList stands apart: it maps a bill
 * key to the templates it inherits from.
 */
package kd.scmc.im.business.helper.datactrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 库存业务数据管控：按管控规则（结果处理）取单据字段可用的数据
 */
public class InvBizDataCtrlHelper {

    /**
     * Bills listed here get im_applybilltpl ahead of im_billtpl in getEntityTypeList.
     */
    private static final List<String> APPLY_BILLS = Arrays.asList("im_materialreqbill", "im_transapply");
    /**
     * Bills listed here get im_transformbilltpl ahead of im_billtpl.
     */
    private static final List<String> TRANSFORM_BILLS = Arrays.asList("im_adjustbill", "im_assembbill", "im_disassemblebill");

    /**
     * Kept as passed to the factory; their order does not change the intersection.
     */
    private final DataCtrlSchemeResultHandle[] handles;

    private InvBizDataCtrlHelper(DataCtrlSchemeResultHandle[] handles) {
        this.handles = handles;
    }

    public static InvBizDataCtrlHelper buildLimitHelper(DataCtrlSchemeResultHandle... handles) {
        return new InvBizDataCtrlHelper(handles);
    }

    /**
     * 单据的父类单据模板，由近及远
     */
    public static List<String> getEntityTypeList(String entityKey) {
        // Any key ends with im_billtpl. For example, im_transapply gives [im_applybilltpl,
        // im_billtpl], and an unlisted bill gives only [im_billtpl].
        List<String> entityTypes = new ArrayList<>(2);
        if (APPLY_BILLS.contains(entityKey)) {
            entityTypes.add("im_applybilltpl");
        } else if (TRANSFORM_BILLS.contains(entityKey)) {
            entityTypes.add("im_transformbilltpl");
        }
        entityTypes.add("im_billtpl");
        return entityTypes;
    }

    /**
     * 单据在该字段上可用的数据ID，为空表示不管控
     */
    public Set<Long> getDataByDataCtrl(DynamicObject bill, String entityKey, String fieldPath) {
        // The row is null here, so handles that read a row's warehouse, such as
        // MaterielScopeResultHandle, return null and do not restrict.
        return getAllowedIds(bill, null, fieldPath);
    }

    /**
     * 各分录行字段值是否可用：行号（从0起） -> (数据ID -> 是否可用)；字段为空的行不在结果中
     */
    public Map<Long, Map<Long, Boolean>> checkData(DynamicObjectCollection rows, String entityKey, String fieldPath) {
        Map<Long, Map<Long, Boolean>> result = new HashMap<>(16);
        if (rows.isEmpty()) {
            return result;
        }
        // Cuts the entry name off the path. With rows of type billentry, "billentry.warehouse"
        // gives the row field "warehouse".
        String entryKey = rows.getDynamicObjectType().getName() + ".";
        String rowField = fieldPath.substring(fieldPath.indexOf(entryKey) + entryKey.length());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Object value = row.get(rowField);
            // Rows whose field is empty or not a reference are skipped and do not appear in the
            // result.
            if (!(value instanceof DynamicObject)) {
                continue;
            }
            // The primary key is cast to Long, so the referenced entity must use long keys.
            Long id = (Long) ((DynamicObject) value).getPkValue();
            // Every handle runs again for each row, and each run queries, so the cost grows with
            // rows × handles.
            Set<Long> allowedIds = getAllowedIds(getBill(row), row, fieldPath);
            Map<Long, Boolean> idAllowed = new HashMap<>(1);
            // A null intersection means no rule controls the field, so the value counts as
            // allowed.
            idAllowed.put(id, allowedIds == null || allowedIds.contains(id));
            // The key is the row's position from 0, not its seq.
            result.put((long) i, idAllowed);
        }
        return result;
    }

    /**
     * 各规则可用数据的交集，都不管控时为 null
     */
    private Set<Long> getAllowedIds(DynamicObject bill, DynamicObject row, String fieldPath) {
        // Starting from null keeps "no rule controls" apart from "controlled but nothing allowed".
        // For example, sets {1,2,3} and {2,3,4} plus one null rule give {2,3}.
        Set<Long> allowedIds = null;
        for (DataCtrlSchemeResultHandle handle : handles) {
            Set<Long> ids = handle.getAllowedIds(bill, row, fieldPath);
            if (ids != null) {
                if (allowedIds == null) {
                    // The first set is copied so that retainAll never changes the set a handle
                    // returned.
                    allowedIds = new HashSet<>(ids);
                } else {
                    allowedIds.retainAll(ids);
                }
            }
        }
        return allowedIds;
    }

    private static DynamicObject getBill(DynamicObject row) {
        DynamicObject bill = row;
        // Climbs parents until the parent is no longer an entity. A sub-entry row goes up two
        // levels to the bill.
        while (bill.getParent() instanceof DynamicObject) {
            bill = (DynamicObject) bill.getParent();
        }
        return bill;
    }
}
