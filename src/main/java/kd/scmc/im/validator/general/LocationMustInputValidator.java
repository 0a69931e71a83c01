/*
 * Requires a location on every billentry row whose warehouse has isopenlocation set. Warehouse and
 * location field keys are given to the constructor, so one class serves several bill layouts. All
 * offending rows of a bill are gathered as 1-based sequence numbers and reported in a single
 * error-code message, together with the display names of the two fields taken from the entity's
 * metadata.
 */
package kd.scmc.im.validator.general;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

/**
 * 物料明细的仓位校验：启用仓位管理的仓库必须填写仓位
 */
public class LocationMustInputValidator extends AbstractValidator {

    /**
     * Keys of the warehouse and location fields on each billentry row, fixed at construction.
     */
    private final String warehouseKey;
    private final String locationKey;

    public LocationMustInputValidator(String warehouseKey, String locationKey) {
        this.warehouseKey = warehouseKey;
        this.locationKey = locationKey;
    }

    @Override
    public void validate() {
        // Metadata of the validated entity, used only to turn the field keys into display names.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(this.entityKey);
        for (ExtendedDataEntity entity : this.dataEntities) {
            // 未填仓位的行号，从1起
            List<Integer> rows = new ArrayList<>();
            int seq = 0;
            for (DynamicObject row : entity.getDataEntity().getDynamicObjectCollection("billentry")) {
                seq++;
                DynamicObject warehouse = row.getDynamicObject(warehouseKey);
                // Rows without a warehouse, or whose warehouse does not manage locations, are
                // never reported.
                if (warehouse != null && warehouse.getBoolean("isopenlocation") && CommonUtils.isNull(row.getDynamicObject(locationKey))) {
                    rows.add(seq);
                }
            }
            if (!rows.isEmpty()) {
                // One message per bill: with rows 1 and 3 missing, both numbers are passed
                // together as the first argument.
                this.addErrorMessage(entity, CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getCONFIRM_ENTRY_LOACTION(),
                    new Object[] {rows, displayName(entityType, warehouseKey), displayName(entityType, locationKey)}));
            }
        }
    }

    private static String displayName(MainEntityType entityType, String key) {
        IDataEntityProperty property = entityType.findProperty(key);
        // Falls back to the raw key when the entity has no such property.
        return property == null ? key : property.getDisplayName().getLocaleValue();
    }
}
