/*
 * Validates default-warehouse settings before save by running three independent checks on every
 * entity. Exactly one of material or material group must be set, the default warehouse must appear
 * in the org's warehouse setup, and the default location must belong to that warehouse. Each check
 * adds its own error and none stops the others, so one entity can collect several messages.
 * Location ids are cached per warehouse for as long as this validator instance lives, so a batch
 * with many rows on the same warehouse queries the helper once.
 */
package kd.scmc.im.validator.setup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.WarehouseHelper;

/**
 * 默认仓库设置保存校验器
 */
public class DefaultWarehouseSaveValidator extends AbstractValidator {

    private static final String SCMC_IM_OPPLUGIN = "scmc-im-opplugin";
    /**
     * 缓存数据库取到的仓位集合
     */
    private Map<Object,Set<Object>> warehouseLocationIds = new HashMap<>();

    @Override
    public void validate() {
        try(TraceSpan traceSpan = Tracer.create("DefaultWarehouseSaveValidator", "validate")) {
            for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                validateMaterial(extendedDataEntity);
                validateWarehouse(extendedDataEntity);
                validateLocation(extendedDataEntity);
            }
        }
    }

    private void validateWarehouse(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dym = extendedDataEntity.getDataEntity();
        Object orgId = (dym.getDynamicObject("org")).get("id");
        DynamicObjectCollection col = new DynamicObjectCollection();
        col.add(dym);
        // The helper receives this one entity wrapped in a collection, plus the field name to
        // read. Its result is keyed by warehouse id and looked up below.
        Map<Long, DynamicObject> whSetupMap = WarehouseHelper.getAllWarehouseSetup((Long) orgId, col, "defaultwarehouse");
        DynamicObject wh = dym.getDynamicObject("defaultwarehouse");
        if (wh == null) {
            //默认仓库为空时不作处理
            return;
        }
        boolean result = whSetupMap.containsKey(wh.getPkValue());
        if (!result) {
            //默认仓库不在仓库设置中。
            addMessage(extendedDataEntity,
                    ResManager.loadKDString("默认仓库不在仓库设置中。", "DefaultWarehouseSaveValidator_2", SCMC_IM_OPPLUGIN, new Object[0]),
                    ErrorLevel.Error);
        }
    }

    private void validateMaterial(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dym = extendedDataEntity.getDataEntity();
        DynamicObject materiel = dym.getDynamicObject("materialnumber");
        DynamicObject materielGrp = dym.getDynamicObject("materialgrpnumber");
        // Exactly one of the two must be set: both empty and both filled each produce one error.
        if ((null == materiel) && (null == materielGrp)) { // 都为空的情况
            addMessage(extendedDataEntity,
                    ResManager.loadKDString("物料、物料分类不可同时为空。", "DefaultWarehouseSaveValidator_0", SCMC_IM_OPPLUGIN, new Object[0]),
                    ErrorLevel.Error);
            return;
        } else if ((null != materiel) && (null != materielGrp)) { // 都不为空的情况
            addMessage(extendedDataEntity,
                    ResManager.loadKDString("物料、物料分类不可同时存在。", "DefaultWarehouseSaveValidator_1", SCMC_IM_OPPLUGIN, new Object[0]),
                    ErrorLevel.Error);
            return;
        }
    }

    private void validateLocation(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dym = extendedDataEntity.getDataEntity();
        DynamicObject warehouse = dym.getDynamicObject("defaultwarehouse");
        if (null == warehouse) {
            return;
        }
        String warehouseNum = warehouse.getString("number");
        // Read before the location check so that a location on a warehouse without location
        // management is rejected before any location ids are loaded.
        boolean isopenlocation = warehouse.getBoolean("isopenlocation");
        DynamicObject defaultLocation = dym.getDynamicObject("defaultlocation");
        if (null != defaultLocation) {
            if (!isopenlocation) {
                // 默认仓库{0}未启用仓位管理，请检查后重新导入。
                addMessage(extendedDataEntity,
                        ResManager.loadKDString("默认仓库{0}未启用仓位管理，请检查后重新导入。",
                                "DefaultWarehouseSaveValidator_3", SCMC_IM_OPPLUGIN, new Object[] { warehouseNum }),
                        ErrorLevel.Error);
                return;
            }
            //校验默认仓位是否属于默认仓库
            Object whId = warehouse.getPkValue();
            // Example: rows for warehouse 7 load its location ids once, and a second row on
            // warehouse 7 finds the key and skips the helper call.
            if(!warehouseLocationIds.containsKey(whId)){
                List<Long> locationIdList = WarehouseHelper.getLocationIds(whId);
                Set<Object> locationIds = new HashSet<>(locationIdList);
                warehouseLocationIds.put(whId,locationIds);
            }
            Object checkLocationId = defaultLocation.getPkValue();
            Set<Object> locationIds = warehouseLocationIds.get(whId);
            // Membership is tested by primary key against the ids the helper returned for this
            // warehouse.
            if(!locationIds.contains(checkLocationId)){
                // 默认仓位不在默认仓库下。
                addMessage(extendedDataEntity,
                        ResManager.loadKDString("默认仓位不在默认仓库下。","DefaultWarehouseSaveValidator_6", SCMC_IM_OPPLUGIN, new Object[] {}),ErrorLevel.Error);
            }
        }
    }
}
