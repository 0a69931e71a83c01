/*
 * Material isolation rule. It reads the org's keeper-material relations and keeps those whose
 * control dimension matches the bill's keeper, keeper group or department. Each kept relation adds
 * either a single material or a whole material group. It returns null when there is no org or no
 * relation matches. Otherwise it returns the material IDs, with groups expanded through
 * bd_material. Only bill header fields are read, so every row gets the same answer.
 */
package kd.scmc.im.business.helper.datactrl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料隔离：按组织的库管员-物料关系设置，单据的库管员、库管员组或部门只能使用为其设置的物料及物料分类下的物料；
 * 没有为其设置的关系时不管控。
 */
public class MaterielIsolateResultHandle extends DataCtrlSchemeResultHandle {

    @Override
    public Set<Long> getAllowedIds(DynamicObject bill, DynamicObject row, String fieldPath) {
        DynamicObject org = bill.getDynamicObject("org");
        if (org == null) {
            return null;
        }
        // An empty field reads as 0, and the checks below never let 0 match a relation.
        long keeper = bill.getLong("operator");
        long keeperGroup = bill.getLong("operatorgroup");
        long dept = bill.getLong("dept");
        Set<Long> materials = new HashSet<>(16);
        Set<Long> groups = new HashSet<>(16);
        boolean controlled = false;
        for (DynamicObject relation : QueryServiceHelper.query("im_invoperatormat",
            "controldimension, operator, operatorgroup, dept, materialmasterid, materialgroup",
            new QFilter("org", "=", org.getPkValue()).toArray())) {
            String dimension = relation.getString("controldimension");
            // The dimension prefix chooses which bill value must match. For example, a "DEPT_"
            // relation with dept 100 matches a bill whose dept is 100; its operator fields are not
            // looked at.
            boolean own = dimension.startsWith("OPER_") && keeper != 0L && relation.getLong("operator") == keeper
                || dimension.startsWith("OPERGRP_") && keeperGroup != 0L && relation.getLong("operatorgroup") == keeperGroup
                || dimension.startsWith("DEPT_") && dept != 0L && relation.getLong("dept") == dept;
            if (!own) {
                continue;
            }
            // One matching relation is enough to put the bill under control, even if its materials
            // come only from a group.
            controlled = true;
            // Only dimensions ending in "_MATERGRP" are read as groups; all others add
            // materialmasterid.
            if (dimension.endsWith("_MATERGRP")) {
                groups.add(relation.getLong("materialgroup"));
            } else {
                materials.add(relation.getLong("materialmasterid"));
            }
        }
        if (!controlled) {
            return null;
        }
        // Adds every bd_material row whose group is one of the collected groups.
        if (!groups.isEmpty()) {
            QueryServiceHelper.query("bd_material", "id", new QFilter("group", "in", groups).toArray())
                .forEach(m -> materials.add(m.getLong("id")));
        }
        // When controlled, this set may be empty, and then no material is allowed.
        return materials;
    }
}
