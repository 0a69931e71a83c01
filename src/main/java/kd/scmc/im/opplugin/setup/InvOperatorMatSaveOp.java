/*
 * Before the save transaction, clears the fields of each record that do not belong to its control
 * dimension, then sets the material master id from whatever material is left. Records with an
 * empty control dimension are skipped entirely, so none of their fields, master id included, are
 * changed.
 */
package kd.scmc.im.opplugin.setup;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.util.StringUtils;

/**
 * @Description 保存前处理物料主键
 */
public class InvOperatorMatSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject data : dataEntities) {
            String controlDimension = data.getString("controldimension");

            //处理空字段
            if (!StringUtils.isEmpty(controlDimension)) {
                // Each code decides which operator-side and material-side fields stay. For
                // example, DEPT_MATER keeps dept and material and nulls operator, operatorgroup
                // and materialgroup. An unrecognised code clears nothing but still reaches the
                // master id step below.
                switch (controlDimension) {
                    case "OPER_MATER":
                        data.set("dept", null);
                        data.set("materialgroup", null);
                        break;
                    case "OPER_MATERGRP":
                        data.set("dept", null);
                        data.set("material", null);
                        break;
                    case "OPERGRP_MATER":
                        data.set("operator", null);
                        data.set("dept", null);
                        data.set("materialgroup", null);
                        break;
                    case "OPERGRP_MATERGRP":
                        data.set("operator", null);
                        data.set("dept", null);
                        data.set("material", null);
                        break;
                    case "DEPT_MATER":
                        data.set("operator", null);
                        data.set("operatorgroup", null);
                        data.set("materialgroup", null);
                        break;
                    case "DEPT_MATERGRP":
                        data.set("operator", null);
                        data.set("operatorgroup", null);
                        data.set("material", null);
                        break;
                    default:
                        break;
                }
                // Runs after the switch so that a material nulled by a group dimension also clears
                // materialmasterid, instead of leaving the old id behind.
                DynamicObject material = data.getDynamicObject("material");
                if (material == null) {
                    data.set("materialmasterid", null);
                } else {
                    // The stored value is the masterid read from the material's own masterid
                    // reference.
                    data.set("materialmasterid", material.getDynamicObject("masterid").getLong("masterid"));
                }
            }
        }
    }
}
