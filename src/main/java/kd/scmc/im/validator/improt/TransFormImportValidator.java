/*
 * Validates imported stock transform bills whose billcretype is "1" or "3", checking each entry
 * row and each of its "afterentity" subentry rows. validate() first scans those bills to collect
 * org, warehouse and auxiliary-property ids from both row levels. It then fills three lookup maps
 * with batch queries (warehouse setups, warehouse locations, auxiliary property records), so the
 * per-row checks read maps instead of querying per row. Each check reads the subentry's
 * "1"-suffixed fields when isSubEntry is true, adds errors through addErrorMessage, and never
 * stops the other checks. billBizTypeMap caches allowed business types per bill type for the life
 * of the validator instance.
 */
package kd.scmc.im.validator.improt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

/**
 * 移仓单导入时校验
 */
public class TransFormImportValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(TransFormImportValidator.class);

    /**
     * 单据类型+业务类型map
     */
    private Map<Long, Set<Object>> billBizTypeMap = new HashMap<>();

    @Override
    public void validate() {
        // The trace span is closed by try-with-resources when validation ends, also when a check
        // throws.
        try (TraceSpan span =
                     Tracer.create("TransFormImportValidator", "validate")) {
            List<ExtendedDataEntity> imptEntitys = new ArrayList<>();
            Set<Long> orgIds = new HashSet<>();
            Set<Long> warehouseIds = new HashSet<>();
            Set<Long> auptyIds = new HashSet<>();
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject billObj = dataEntity.getDataEntity();
                String billCreType = billObj.getString("billcretype");
                // Only bills with billcretype "1" or "3" are collected here and checked below;
                // every other bill passes untouched.
                if ("1".equals(billCreType) || "3".equals(billCreType)) {
                    imptEntitys.add(dataEntity);

                    DynamicObject data = dataEntity.getDataEntity();
                    DynamicObjectCollection billentrys = data.getDynamicObjectCollection("billentry");
                    orgIds.add(data.getLong("org_id"));
                    for (DynamicObject entry : billentrys) {
                        warehouseIds.add(entry.getLong("warehouse_id"));
                        auptyIds.add(entry.getLong("auxpty_id"));

                        // Subentry warehouse and auxiliary ids go into the same sets as the entry
                        // ids, so one query per lookup map covers both row levels.
                        DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("afterentity");
                        for (DynamicObject subEntry : subEntrys) {
                            warehouseIds.add(subEntry.getLong("warehouse1_id"));
                            auptyIds.add(subEntry.getLong("auxpty1_id"));
                        }

                    }
                }
            }
            // All three maps must be built before the loop below, because every row check only
            // reads from them.
            Map<String, DynamicObject> warehouseSetMap = getWarehouseSetMap(orgIds, warehouseIds);
            Map<Long, Set<Long>> locationMap = getLocationMap(warehouseIds);
            Map<String, DynamicObject> auxptySetMap = getAuxptySetMap(auptyIds);


            for (ExtendedDataEntity dataEntity : imptEntitys) {
                DynamicObject billObj = dataEntity.getDataEntity();
                // The org may be null, in which case checkWarehouse skips its checks for every row
                // of this bill.
                DynamicObject org = billObj.getDynamicObject("org");
                // 校验 业务类型和单据类型
                checkBizType(dataEntity);

                DynamicObjectCollection billentrys = billObj.getDynamicObjectCollection("billentry");
                for (DynamicObject billentry : billentrys) {
                    DynamicObjectCollection subEntrys = billentry.getDynamicObjectCollection("afterentity");

                    // 数量 精度检查
                    checkQtyRate(dataEntity, billentry, false);
                    // 辅数量 精度检查
                    checkQty2ndRate(dataEntity, billentry, false);

                    // 校验仓库/仓位
                    checkWarehouse(dataEntity, billentry, org, warehouseSetMap, locationMap, false);

                    // 校验辅助属性
                    checkAuxpty(dataEntity, billentry, false, auxptySetMap);
                    // Subentries run the same four checks with isSubEntry true, while checkBizType
                    // runs only once per bill.
                    for (DynamicObject subEntry : subEntrys) {
                        // 数量 精度检查
                        checkQtyRate(dataEntity, subEntry, true);
                        // 辅数量 精度检查
                        checkQty2ndRate(dataEntity, subEntry, true);

                        // 校验仓库/仓位
                        checkWarehouse(dataEntity, subEntry, org, warehouseSetMap, locationMap, true);


                        // 校验辅助属性
                        checkAuxpty(dataEntity, subEntry, true, auxptySetMap);
                    }
                }
            }
        }
    }

    /**
     * 查询仓库下的仓位
     *
     * @param warehouseIds
     * @return
     */
    private Map<Long, Set<Long>> getLocationMap(Set<Long> warehouseIds) {
        Map<Long, Set<Long>> locationMap = new HashMap<>();
        // Each returned row pairs a warehouse id with one location id from its location entries,
        // so one warehouse can yield several rows.
        try (DataSet whDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_warehouse", "id,entryentity.location",
                new QFilter("id", "in", warehouseIds).toArray(), "")) {
            while (whDs.hasNext()) {
                Row wh = whDs.next();
                Long whId = wh.getLong("id");
                Long locationId = wh.getLong("entryentity.location");
                // Rows with location id 0 are dropped, so a warehouse gets a map key only if it
                // has at least one nonzero location; a missing key makes checkWarehouse report
                // that the location does not exist.
                if (locationId != 0) {

                    Set<Long> locationIds = locationMap.computeIfAbsent(whId, key -> {
                        return new HashSet<>(16);
                    });
                    locationIds.add(locationId);
                }
            }
            // The DataSet is released when the reading ends, also on an exception.
        }
        return locationMap;
    }


    /**
     * 校验辅助属性
     *
     * @param dataEntity
     * @param billentry
     * @param isSubEntry   是否子分录
     * @param auxptySetMap
     */
    private void checkAuxpty(ExtendedDataEntity dataEntity, DynamicObject billentry, boolean isSubEntry, Map<String, DynamicObject> auxptySetMap) {
        String materialKey = isSubEntry ? "material1" : "material";
        String auxptyKey = isSubEntry ? "auxpty1" : "auxpty";

        DynamicObject mat = billentry.getDynamicObject(materialKey);
        if (mat == null) {
            return;
        }
        // The auxiliary-property flag and the number shown in the message come from the material's
        // master record, not from the row's material reference.
        DynamicObject materialObj = mat.getDynamicObject("masterid");

        String materialNum = materialObj.getString("number");
        //是否启用辅助属性
        boolean isuseauxpty = materialObj.getBoolean("isuseauxpty");
        //辅助属性
        DynamicObject auxpty = billentry.getDynamicObject(auxptyKey);
        // The id lookup runs only when the material uses auxiliary properties and the row's
        // reference did not resolve to an object; a resolved object is accepted without lookup.
        if (isuseauxpty && auxpty == null) {
            long auxptyId = billentry.getLong(auxptyKey + "_id");
            logger.info(String.format("=====TransFormImportValidator=====待校验辅助属性id：%s", auxptyId));
            // The map is keyed by the id as a string, so the long is converted the same way; for
            // example an auxpty_id of 1001 with no bd_flexauxprop record is absent from the map
            // and raises the error.
            if (!auxptySetMap.containsKey(String.valueOf(auxptyId))) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("物料“%s”启用了辅助属性，请填写辅助属性值。", "InvBillImptDetailsValidator_0", "scmc-im-opplugin", new Object[0]), materialNum));
            }
        }
    }

    /**
     * 校验 仓库仓位
     *
     * @param dataEntity
     * @param billentry
     * @param org          // 库存组织
     * @param warehouseSetMap
     * @param locationMap
     * @param isSubEntry
     */
    private void checkWarehouse(ExtendedDataEntity dataEntity,
                                DynamicObject billentry,
                                DynamicObject org,
                                Map<String, DynamicObject> warehouseSetMap,
                                Map<Long, Set<Long>> locationMap,
                                boolean isSubEntry) {
        String warehouseKey = isSubEntry ? "warehouse1" : "warehouse";
        String locationKey = isSubEntry ? "location1" : "location";

        DynamicObject warehouse = billentry.getDynamicObject(warehouseKey);
        // Without both a warehouse and an org no setup key can be built, so the row is not
        // checked.
        if (warehouse == null || org == null) {
            return;
        }

        // The key has the form org_warehouse, for example org 100 and warehouse 200 give
        // "100_200", and must match the key built in getWarehouseSetMap.
        StringBuilder sb = new StringBuilder();
        sb.append(org.getPkValue());
        sb.append("_");
        sb.append(warehouse.getPkValue());
        DynamicObject warehouseSet = warehouseSetMap.get(sb.toString());
        // A missing key means no setup matched the enable and startstatus filter for this org and
        // warehouse pair; the row stops here.
        if (warehouseSet == null) {
            String msg = CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_WAREHOUSESET_NOTEXIT(), new Object[]{org.getString("name"), warehouse.getString("name")});
            this.addErrorMessage(dataEntity, msg);
            return;
        }
        String initStatus = warehouseSet.getString("initstatus");
        // A setup whose initstatus is "A" gets the error built from ERROR_WAREHOUSE_UNINIT, and
        // the location checks are skipped.
        if ("A".equals(initStatus)) {
            String msg = CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_WAREHOUSE_UNINIT(), new Object[]{org.getString("name"), warehouse.getString("name")});
            this.addErrorMessage(dataEntity, msg);
            return;
        }
        DynamicObject location = billentry.getDynamicObject(locationKey);
        if (location == null) {
            return;
        }
        boolean isOpenLocation = warehouseSet.getBoolean("warehouse.isopenlocation");
        // This error does not return, so the location existence check below still runs and can add
        // a second message for the same row.
        if (!isOpenLocation) {
            String msg = String.format(ResManager.loadKDString("仓库'%1$s'未启用仓位管理，请检查后重新导入。", "TransFormImportValidator_5", "scmc-im-opplugin", new Object[0]), warehouse.getString("name"));
            this.addErrorMessage(dataEntity, msg);
        }

        boolean hasLocation = false;
        // The lookup matches only when the warehouse primary key is a Long equal to a key of
        // locationMap.
        Set<Long> locationIds = locationMap.get(warehouse.getPkValue());
        if (locationIds != null) {
            for (Long locationId : locationIds) {
                if (location.getPkValue().equals(locationId)) {
                    // 仓库/仓位存在
                    hasLocation = true;
                    break;
                }
            }
        }
        // Raised both when the warehouse has no nonzero locations and when none of its locations
        // equals the row's location.
        if (!hasLocation) {
            String msg = ResManager.loadKDString("仓库{0}{1}{2}不存在{3}{4}{5}的仓位,请检查后重新导入。", "TransFormImportValidator_6", "scmc-im-opplugin", new Object[]{"'", warehouse.getString("name"), "'", "'", location.getString("name"), "'"});
            this.addErrorMessage(dataEntity, msg);
        }
    }

    /**
     * 查询启用的仓库设置
     *
     * @param orgIds
     * @param warehouseIds
     * @return
     */
    private Map<String, DynamicObject> getWarehouseSetMap(Set<Long> orgIds, Set<Long> warehouseIds) {
        Map<String, DynamicObject> warehouseSetMap = new HashMap<>(16);
        // Only setups that are enabled with startstatus "B" are loaded, limited to the collected
        // orgs and warehouses.
        QFilter filter = new QFilter("enable", "=", true);
        filter.and("startstatus", "=", "B");

        filter.and("org", "in", orgIds);
        filter.and("warehouse", "in", warehouseIds);
        // Only the listed fields are loaded, which covers what checkWarehouse reads: initstatus,
        // warehouse.isopenlocation and the ids used for the key.
        Map<Object,DynamicObject> warehousesetupMap = BusinessDataServiceHelper.loadFromCache("im_warehousesetup", "org,warehouse.id,warehouse.isopenlocation,initstatus", filter.toArray());
        for (DynamicObject warehousesetup : warehousesetupMap.values()) {
            StringBuilder sb = new StringBuilder();
            // Builds the same org_warehouse key that checkWarehouse looks up; if two setups share
            // a pair, the later one replaces the earlier one.
            sb.append(warehousesetup.getLong("org_id"));
            sb.append("_");
            sb.append(warehousesetup.getLong("warehouse.id"));

            warehouseSetMap.put(sb.toString(),warehousesetup);
        }
        return warehouseSetMap;
    }

    /**
     * 获取 辅助属性
     * @param auxptyIds
     */
    private Map<String, DynamicObject> getAuxptySetMap(Set<Long> auxptyIds) {
        Map<String,DynamicObject> auxptyIdSetMap = new HashMap<>(16);
        // Records are keyed by the string form of their id, matching the String.valueOf lookup in
        // checkAuxpty; ids that have no record simply do not appear in the map.
        DynamicObject[] auxptyObjs = BusinessDataServiceHelper.load("bd_flexauxprop", "id,value", new QFilter("id", "in", auxptyIds).toArray());
        for (DynamicObject auxpty : auxptyObjs) {
            auxptyIdSetMap.put(auxpty.getString("id"),auxpty);
        }
        logger.info(String.format("=====TransFormImportValidator===== 根据辅助属性id：%s，取得辅助属性：%s", auxptyIds, auxptyIdSetMap));
        return auxptyIdSetMap;
    }

    /**
     * 数量 精度校验
     *
     * @param dataEntity
     * @param billentry
     * @param isSubEntry
     */
    private void checkQtyRate(ExtendedDataEntity dataEntity, DynamicObject billentry, boolean isSubEntry) {
        String unitKey = isSubEntry ? "unit1" : "unit";
        String qtyKey = isSubEntry ? "qty1" : "qty";

        // 数量精度校验
        DynamicObject unit = billentry.getDynamicObject(unitKey);  // 单位
        BigDecimal qty = billentry.getBigDecimal(qtyKey);  // 数量
        // A missing unit, a missing quantity or a zero quantity is not checked.
        if (unit == null || qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        int precision = unit.getInt("precision");
        // Stripping trailing zeros makes scale count only significant decimals: with precision 2,
        // 1.500 becomes 1.5 with scale 1 and passes, while 1.255 keeps scale 3 and fails; 100
        // becomes 1E+2 with scale -2 and always passes.
        qty = qty.stripTrailingZeros();
        // 数量精度没有超过单位精度设置
        if (qty.scale() <= precision) {
            return;
        }

        // The row's seq and the display name of its entity type go into the message; for a
        // subentry, the parent row's seq and name are added as well.
        int seq = billentry.getInt("seq");
        String entryName = billentry.getDataEntityType().getDisplayName().getLocaleValue();

        int pSeq = 0;
        String pEntryName = null;
        if (isSubEntry) {
            // For a subentry row, getParent is expected to return the entry row that owns it,
            // which the cast relies on.
            DynamicObject parent = (DynamicObject) billentry.getParent();
            pSeq = parent.getInt("seq");
            pEntryName = parent.getDataEntityType().getDisplayName().getLocaleValue();
        }

        String tip = null;
        if (isSubEntry) {
            tip = String.format(ResManager.loadKDString("%1$s第%2$s行分录中，%3$s第%4$s行数量精度超过了计量单位精度。", "TransFormImportValidator_1", "scmc-im-opplugin", new Object[0]), pEntryName, pSeq, entryName, seq);
        } else {
            tip = String.format(ResManager.loadKDString("%1$s第%2$s行数量精度超过了计量单位精度。", "TransFormImportValidator_2", "scmc-im-opplugin", new Object[0]), entryName, seq);
        }
        this.addErrorMessage(dataEntity, tip);
    }

    /**
     * 辅助数量 精度校验
     *
     * @param dataEntity
     * @param billentry
     * @param isSubEntry
     */
    private void checkQty2ndRate(ExtendedDataEntity dataEntity, DynamicObject billentry, boolean isSubEntry) {
        String materialKey = isSubEntry ? "material1" : "material";
        String qty2ndKey = isSubEntry ? "qtyunit2nd1" : "qtyunit2nd";

        DynamicObject material = billentry.getDynamicObject(materialKey);
        if (material == null) {
            return;
        }
        // The precision comes from the auxiliary unit on the material master, not from a unit
        // field on the row.
        DynamicObject auxptyunit = material.getDynamicObject("masterid.auxptyunit"); // 物料辅助单位
        BigDecimal qty = billentry.getBigDecimal(qty2ndKey);  // 辅助数量
        // With no auxiliary unit on the material, or a missing or zero secondary quantity, nothing
        // is checked.
        if (auxptyunit == null || qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        int precision = auxptyunit.getInt("precision");
        // Uses the same trailing-zero scale rule as checkQtyRate, applied to the auxiliary unit's
        // precision.
        qty = qty.stripTrailingZeros();
        // 数量精度没有超过单位精度设置
        if (qty.scale() <= precision) {
            return;
        }

        int seq = billentry.getInt("seq");
        String entryName = billentry.getDataEntityType().getDisplayName().getLocaleValue();

        int pSeq = 0;
        String pEntryName = null;
        if (isSubEntry) {
            DynamicObject parent = (DynamicObject) billentry.getParent();
            pSeq = parent.getInt("seq");
            pEntryName = parent.getDataEntityType().getDisplayName().getLocaleValue();
        }

        String tip = null;
        if (isSubEntry) {
            tip = String.format(ResManager.loadKDString("%1$s第%2$s行分录中，%3$s第%4$s行辅助数量精度超过了辅助单位精度。", "TransFormImportValidator_3", "scmc-im-opplugin", new Object[0]), pEntryName, pSeq, entryName, seq);
        } else {
            tip = String.format(ResManager.loadKDString("%1$s第%2$s行辅助数量精度超过了辅助单位精度。", "TransFormImportValidator_4", "scmc-im-opplugin", new Object[0]), entryName, seq);
        }
        this.addErrorMessage(dataEntity, tip);
    }


    /**
     * 校验 业务类型和单据类型
     *
     * @param dataEntity
     */
    private void checkBizType(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();
        DynamicObject billType = data.getDynamicObject("billtype");
        DynamicObject bizType = data.getDynamicObject("biztype");
        if (billType == null || bizType == null) {
            return;
        }
        // The cast requires the bill type's primary key to be a Long.
        Long billTypeId = (Long) billType.getPkValue();

        // Allowed business types are fetched from BizTypeHelper only on the first bill of each
        // bill type, using the bill's entity name as form id, and are then cached in
        // billBizTypeMap.
        Set<Object> bizIds = this.billBizTypeMap.get(billTypeId);
        if (bizIds == null) {
            bizIds = new HashSet<>();
            String formId = data.getDataEntityType().getName();
            bizIds.addAll(BizTypeHelper.getBizTypeIds(billTypeId,formId));
            this.billBizTypeMap.put(billTypeId, bizIds);
        }

        // Reports the mismatch with the bill's billno when the imported business type is not among
        // the allowed ids.
        if (!bizIds.contains(bizType.getPkValue())) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据%1$s：导入的业务类型和对应单据类型不匹配。", "TransFormImportHandle_0", "scmc-im-opplugin", new Object[0]), data.getString("billno")));
        }


    }
}
