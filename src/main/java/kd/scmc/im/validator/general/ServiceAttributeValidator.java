/*
 * Checks each billentry row that the business attribute of its line type is one of the attributes
 * held by its material's master record. Rows whose line type has no attribute, or whose material
 * has no master, are skipped. Every mismatching row adds its own error with the 1-based row
 * number, the material number and the line type name.
 */
package kd.scmc.im.validator.general;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 服务属性校验：行类型的业务属性须是物料的业务属性之一
 */
public class ServiceAttributeValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObjectCollection rows = entity.getDataEntity().getDynamicObjectCollection("billentry");
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                DynamicObject lineType = row.getDynamicObject("linetype");
                DynamicObject material = row.getDynamicObject("material");
                DynamicObject serviceAttribute = lineType == null ? null : lineType.getDynamicObject("serviceattribute");
                DynamicObject masterMaterial = material == null ? null : material.getDynamicObject("masterid");
                // Either side being unset means there is nothing to compare, so the row passes.
                if (serviceAttribute == null || masterMaterial == null) {
                    continue;
                }
                Set<Object> materialAttributes = new HashSet<>(16);
                DynamicObjectCollection attributes = masterMaterial.getDynamicObjectCollection("serviceattribute");
                // A master with no attribute collection leaves the set empty, and then any line
                // type attribute is reported as a mismatch.
                if (attributes != null) {
                    for (DynamicObject attribute : attributes) {
                        // Reads the referenced id column of the multi-valued attribute field, so
                        // the check compares primary keys rather than objects.
                        materialAttributes.add(attribute.get("fbasedataid_id"));
                    }
                }
                // For example, material attributes with keys 1 and 2 accept a line type attribute
                // keyed 2 and reject one keyed 3.
                if (!materialAttributes.contains(serviceAttribute.getPkValue())) {
                    // lineType cannot be null here, because serviceAttribute was taken from it and
                    // checked above.
                    this.addErrorMessage(entity, ResManager.loadKDString("第{0}行物料“{1}”的业务属性与行类型“{2}”的业务属性不相等，请检查。",
                        "ServiceAttributeValidator_0", "scmc-im-opplugin", i + 1, masterMaterial.getString("number"),
                        lineType.getString("name")));
                }
            }
        }
    }
}
