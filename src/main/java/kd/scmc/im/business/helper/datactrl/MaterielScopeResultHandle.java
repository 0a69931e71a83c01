/*
 * Material scope rule for one entry row. It finds the warehouse setup of the row's warehouse in
 * the bill's org. It then allows the materials listed there, plus every material in the listed
 * groups. Subclasses override getWarehouseField to choose which warehouse field is read. strict
 * decides what a setup with no materials means.
 */
package kd.scmc.im.business.helper.datactrl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料范围：分录行仓库的仓库设置中设置的物料及物料分类下的物料；未设置物料时，true 为没有可用物料，false 为不管控。
 * 子分录行（字段名后加1）取子分录行的仓库。
 */
public class MaterielScopeResultHandle extends DataCtrlSchemeResultHandle {

    /**
     * When the setup lists neither materials nor groups, true returns an empty set, so nothing is
     * allowed. false returns null, so there is no control.
     */
    private final boolean strict;

    public MaterielScopeResultHandle(boolean strict) {
        this.strict = strict;
    }

    /**
     * 分录行上决定物料范围的仓库字段
     */
    protected String getWarehouseField() {
        // Read with the same suffix as the field, so sub-rows use the field name plus "1".
        return "warehouse";
    }

    @Override
    public Set<Long> getAllowedIds(DynamicObject bill, DynamicObject row, String fieldPath) {
        // A path through afterentity reads the sub-row fields. For example,
        // "billentry.afterentity.material1.masterid" reads warehouse1.
        String suffix = fieldPath.contains(".afterentity.") ? "1" : "";
        // Bill-level calls pass no row and so are never controlled by this rule.
        DynamicObject warehouse = row == null ? null : row.getDynamicObject(getWarehouseField() + suffix);
        DynamicObject org = bill.getDynamicObject("org");
        if (warehouse == null || org == null) {
            return null;
        }
        QFilter filter = new QFilter("org", "=", org.getPkValue()).and("warehouse", "=", warehouse.getPkValue());
        Set<Long> materials = new HashSet<>(16);
        Set<Long> groups = new HashSet<>(16);
        for (DynamicObject setupRow : QueryServiceHelper.query("im_warehousesetup",
            "materialentity.materialnumber.masterid material, materialentity.materialgrpnumber materialgroup", filter.toArray())) {
            if (setupRow.getLong("material") != 0L) {
                materials.add(setupRow.getLong("material"));
            }
            if (setupRow.getLong("materialgroup") != 0L) {
                groups.add(setupRow.getLong("materialgroup"));
            }
        }
        if (materials.isEmpty() && groups.isEmpty()) {
            // No materials and no groups: for example, strict=true blocks every material, while
            // strict=false leaves the field uncontrolled.
            return strict ? materials : null;
        }
        if (!groups.isEmpty()) {
            // Expands each group into its bd_material IDs, added to the directly listed ones.
            QueryServiceHelper.query("bd_material", "id", new QFilter("group", "in", groups).toArray())
                .forEach(m -> materials.add(m.getLong("id")));
        }
        return materials;
    }
}
