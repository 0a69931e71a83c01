/*
 * Checks inventory bills against each organization's application parameters. When people-scope
 * control is on, each entry row's warehouses must be in the set the operator may use. When
 * warehouse isolation is on, they must be in the isolation-permitted set. validate loads
 * parameters once for the batch, then runs both checks on each bill. Each check finds the
 * warehouse fields for entityKey or a parent type, loads the allowed ids for "warehouse" into the
 * shared map allAllowWhIdSet, and walks the entry rows. For assembly, disassembly and adjust bills
 * it also walks their "afterentity" sub-rows.
 */
package kd.scmc.im.validator.tpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.CollectionUtils;
import kd.scmc.im.business.helper.AppParameterHelper;
import kd.scmc.im.business.helper.datactrl.DataCtrlSchemeResultHandle;
import kd.scmc.im.business.helper.datactrl.InvBizDataCtrlHelper;
import kd.scmc.im.business.helper.datactrl.WarehouseIsolateResultHandle;
import kd.scmc.im.business.helper.datactrl.WarehousePeopleScopeResultHandle;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

/**
 * 存货线-库存单据 单据的model校验
 * 如果单据存在人员权限管控可才新增改类进行校验
 *
 */
public class WarehouseOperatorValidator extends AbstractValidator {
    private static final Log log = LogFactory.getLog(WarehouseOperatorValidator.class);
    /**
     * 保存各个单据要额外校验的仓库字段,key为单据标识,value为对应的仓库字段名
     */
    private Map<String, List<String>> extValidateWarehouseFields;
    /**
     * 保存所有校验的单据的所有仓库配置的可控仓库ID集合信息
     * key是仓库字段名，value可控仓库id
     */
    private Map<String, Set<Long>> allAllowWhIdSet;

    /**
     * Builds both maps and fills the field table once per validator instance; allAllowWhIdSet
     * starts empty and is filled per bill by loadWarehouseIdSet before any row is checked.
     */
    public WarehouseOperatorValidator() {
        this.extValidateWarehouseFields = new HashMap<>(4);
        this.allAllowWhIdSet = new HashMap<>(4);
        initWarehouseValidateFields();
    }

    /**
     * 初始化所有可控仓库id集合，key为单据仓库字段
     *
     * @param billEntity
     * @param dataCtrlSchemeResultHandle
     * @param warehouseFields
     */
    private void loadWarehouseIdSet(DynamicObject billEntity, DataCtrlSchemeResultHandle dataCtrlSchemeResultHandle,
                                    String... warehouseFields) {
        // Each field gets its own query on the path under the "billentry" entry, e.g. "warehouse"
        // becomes "billentry.warehouse". The result replaces any set stored for that field by an
        // earlier bill, so the map always holds the most recently loaded bill's data. Both callers
        // pass only "warehouse".
        for (String warehouseField : warehouseFields) {
            Set<Long> allowWhIdSet = InvBizDataCtrlHelper.buildLimitHelper(dataCtrlSchemeResultHandle)
                    .getDataByDataCtrl(billEntity, entityKey, "billentry" + "." + warehouseField);
            allAllowWhIdSet.put(warehouseField, allowWhIdSet);
        }
    }

    private Set<Long> getWarehouseIdSet(String warehouseField) {
        // Only "warehouse" is ever loaded, so fields such as "outwarehouse" or
        // "qualifiedwarehouse" fall back to the "warehouse" set. The value may still be null,
        // which existWarehouse treats as no restriction.
        if (!allAllowWhIdSet.containsKey(warehouseField)) {
            warehouseField = "warehouse";
        }
        return allAllowWhIdSet.get(warehouseField);
    }


    private void initWarehouseValidateFields() {
        // Keys are bill identifiers and values are the entry-level warehouse fields to check.
        // Bills not listed here are matched through their parent types in getWarehouseFields; a
        // bill with no match at all is not checked.
        this.extValidateWarehouseFields.put("im_billtpl", Collections.singletonList("warehouse"));
        this.extValidateWarehouseFields.put("im_applybilltpl", Collections.singletonList("warehouse"));
        this.extValidateWarehouseFields.put("im_transformbilltpl", Collections.singletonList("warehouse"));
        this.extValidateWarehouseFields.put("im_locationtransfer", Collections.singletonList("warehouse"));

        //库存盘点单
        this.extValidateWarehouseFields.put("im_invcountbill", Collections.singletonList("warehouse"));
        //采购入库单
        this.extValidateWarehouseFields.put("im_purinbill", Arrays.asList("warehouse", "outwarehouse"));
        //委外入库单
        this.extValidateWarehouseFields.put("im_ospurinbill", Arrays.asList("warehouse", "outwarehouse"));
        //销售出库单
        this.extValidateWarehouseFields.put("im_saloutbill", Arrays.asList("warehouse", "inwarehouse"));

        //直接调拨单
        this.extValidateWarehouseFields.put("im_transdirbill", Collections.singletonList("warehouse"));
        //质检单
        this.extValidateWarehouseFields.put("im_invinspectbill", Arrays.asList("warehouse", "outwarehouse",
                "qualifiedwarehouse", "unqualifiedwarehouse"));

        this.extValidateWarehouseFields.put("im_mdc_ominbill", Arrays.asList("warehouse", "outwarehouse"));
        this.extValidateWarehouseFields.put("im_mdc_omcmplinbill", Arrays.asList("warehouse", "outwarehouse"));

    }


    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("WarehouseOperatorValidator", "validate")) {
            // Parameters are fetched once for the whole batch rather than per bill; the result
            // maps an organization to its parameter values.
            Map<String, Map<String, Object>> paramsMap = loadParam(this.dataEntities,
                    "fpeoplescop");

            for (ExtendedDataEntity entity : this.dataEntities) {
                DynamicObject billEntity = entity.getDataEntity();
                Object fpeoplescop = getParam(paramsMap, billEntity, "fpeoplescop");
                // A missing parameter or "0" disables operator control. Any other value is passed
                // on as the control level, which checkPeopleScope reads as "2" for error and "1"
                // for warning.
                if (null == fpeoplescop || fpeoplescop.equals("0")) {
                    // 未启用人员控制
                } else {
                    // 操作员权限管控
                    this.checkPeopleScope(entity, (String) fpeoplescop);
                }
                Object fwarehouseisolate = getParam(paramsMap, billEntity, "fwarehouseisolate");
                // Boolean.TRUE.equals means only a real Boolean true enables isolation; null or
                // any other value skips it. Both checks may run on the same bill, and each reloads
                // the allowed set before using it.
                if (Boolean.TRUE.equals(fwarehouseisolate)) {
                    // 启用仓库隔离
                    // 仓库隔离控制，不可选择不隔离的仓库
                    this.checkWarehouseIsolate(entity);
                }
            }
        } catch (Exception e) {
            log.error("库存单据库管员校验发生异常", e);
            // A failure anywhere, including parameter loading, ends the loop and puts the same
            // error on every bill in the batch, so no bill passes when the check could not finish.
            for (ExtendedDataEntity entity : this.dataEntities) {
                addErrorMessage(entity, "库存单据库管员校验发生异常");
            }
        }
    }

    /**
     * 获取指定参数
     *
     * @param paramsMap
     * @param billEntity
     * @param paramName
     * @return
     */
    private Object getParam(Map<String, Map<String, Object>> paramsMap, DynamicObject billEntity, String paramName) {
        // The bill's organization id, read as a string, selects its parameter map. If that
        // organization has no entry, null is returned, which both callers treat as the control
        // being off.
        String orgId = billEntity.getString("org.id");
        Map<String, Object> param = paramsMap.get(orgId);
        if (null != param) {
            return param.get(paramName);
        }
        return null;
    }

    /**
     * 获取当前单据配置的需要额外校验的仓库字段
     *
     * @return
     */
    private List<String> getWarehouseFields() {
        // 单据自身的仓库
        List<String> warehouseFields = extValidateWarehouseFields.get(entityKey);
        // Lookup is by entityKey first, then by each type from getEntityTypeList in the order
        // returned, stopping at the first configured one. A bill whose parent type is "im_billtpl"
        // therefore gets ["warehouse"]. No match gives an empty list, which makes both checks
        // return early.
        if (null == warehouseFields) {
            // 父类单据的仓库字段
            List<String> entityTypeList = InvBizDataCtrlHelper.getEntityTypeList(entityKey);
            for (String entityType : entityTypeList) {
                warehouseFields = extValidateWarehouseFields.get(entityType);
                if (null != warehouseFields) {
                    break;
                }
            }
        }
        if (null == warehouseFields) {
            return Collections.emptyList();
        }
        return warehouseFields;
    }

    private void checkPeopleScope(ExtendedDataEntity entity, String controlLevel) {
        DynamicObject billEntity = entity.getDataEntity();
        DynamicObject operator = billEntity.getDynamicObject("operator");
        // Without an operator there is no name to put in the message, so the bill is not checked.
        if (null == operator) {
            return;
        }
        String operatorStringName = operator.getString("operatorname");
        DynamicObjectCollection entryRows = billEntity.getDynamicObjectCollection("billentry");
        if (entryRows.isEmpty()) {
            return;
        }
        List<String> warehouseFields = getWarehouseFields();
        if (warehouseFields.isEmpty()) {
            return;
        }
        // 转库相关单据则进行子表仓库校验
        boolean isTransBill = isTransBill();

        //取数
        loadWarehouseIdSet(billEntity, new WarehousePeopleScopeResultHandle(false),
                "warehouse");

        // Row numbers in messages are 1-based, so index 0 is reported as row "1". Every configured
        // field of every row is checked, and each miss adds its own message.
        for (int i = 0; i < entryRows.size(); i++) {
            String beforeRowIdx = String.valueOf(i + 1);
            DynamicObject entryRow = entryRows.get(i);
            for (String warehouseField : warehouseFields) {
                DynamicObject warehouseDym = entryRow.getDynamicObject(warehouseField);
                //根据单据字段获取对应的可控仓库id
                Set<Long> allowWhIdSet = getWarehouseIdSet(warehouseField);
                // 是否存在于可控仓库id集合
                if (!existWarehouse(warehouseDym, allowWhIdSet)) {
                    // Reached only with a non-null warehouse, because existWarehouse returns true
                    // for null.
                    String warehouseName = warehouseDym.getString("name");
                    // 分录名称
                    String entryName = entryRow.getDataEntityType().getDisplayName().getLocaleValue();
                    ErrorCode errCode = new InvBillErrorCode().getERROR_WAREHOUSESET_OPERATOR(entryName,
                            beforeRowIdx, warehouseName, operatorStringName);
                    // Level "2" adds a blocking error and "1" only a warning. Any other non-"0"
                    // level adds nothing, even when the warehouse is not allowed.
                    String msg = errCode.getMessage();
                    // 根据控制等级加入到返回的message
                    if ("2".equals(controlLevel)) {
                        addMessage(entity, msg, ErrorLevel.Error);
                    } else if ("1".equals(controlLevel)) {
                        addMessage(entity, msg, ErrorLevel.Warning);
                    }
                }
            }

            // Sub-rows are checked once per entry row, after the row's own fields, with the same
            // field list and control level.
            if (isTransBill) {
                // 转库相关单据需要校验子分录
                checkPeopleScopeWithSubEntity(entity, entryRow, beforeRowIdx, warehouseFields, operatorStringName,
                        controlLevel);
            }
        }

    }

    /**
     * Follows the same flow as checkPeopleScope but needs no operator. It loads its allowed set
     * through the isolation handle, and every miss is a blocking error.
     */
    private void checkWarehouseIsolate(ExtendedDataEntity entity) {
        DynamicObject billEntity = entity.getDataEntity();
        DynamicObjectCollection entryRows = billEntity.getDynamicObjectCollection("billentry");
        if (entryRows.isEmpty()) {
            return;
        }

        List<String> warehouseFields = getWarehouseFields();
        if (warehouseFields.isEmpty()) {
            return;
        }
        // 转库相关单据则进行子表仓库校验
        boolean isTransBill = isTransBill();

        //取数
        loadWarehouseIdSet(billEntity, new WarehouseIsolateResultHandle(),
                "warehouse");

        for (int i = 0; i < entryRows.size(); i++) {
            DynamicObject entryRow = entryRows.get(i);
            for (String warehouseField : warehouseFields) {
                DynamicObject warehouseDym = entryRow.getDynamicObject(warehouseField);
                String beforeRowIdx = String.valueOf(i + 1);
                Set<Long> allowWhIdSet = getWarehouseIdSet(warehouseField);
                if (!existWarehouse(warehouseDym, allowWhIdSet)) {
                    String warehouseName = warehouseDym.getString("name");
                    // 分录名称
                    String entryName = entryRow.getDataEntityType().getDisplayName().getLocaleValue();
                    ErrorCode errCode = new InvBillErrorCode().getERROR_WAREHOUSESET_ISOLATE_OPERATOR(entryName,
                            beforeRowIdx, warehouseName);
                    // Isolation misses are always errors, whatever the people-scope level is.
                    String msg = errCode.getMessage();
                    // 仓库隔离不可保存
                    addErrorMessage(entity, msg);
                }

                if (isTransBill) {
                    // 转库相关单据需要校验子分录
                    checkWarehouseIsolateWithSubEntity(entity, entryRow, beforeRowIdx, warehouseFields);
                }
            }
        }
    }

    /**
     * 当前单据是否是转库单据
     */
    private boolean isTransBill() {
        String entityName = entityKey;
        // Only these three exact keys count. A bill whose own key differs is not treated as a
        // transfer bill, even if getWarehouseFields matched it through a parent type.
        return entityName.equals("im_assembbill")
                || entityName.equals("im_disassemblebill")
                || entityName.equals("im_adjustbill");
    }

    /**
     * 校验子分录额外操作员权限
     *
     * @param entity
     * @param entryRow
     * @param beforeRowIdx
     * @param warehouseFields
     * @param operatorStringName
     * @param controlLevel
     */
    private void checkPeopleScopeWithSubEntity(ExtendedDataEntity entity, DynamicObject entryRow,
                                               String beforeRowIdx, List<String> warehouseFields, String operatorStringName, String controlLevel) {
        // Sub-rows store warehouses in fields with the suffix "1", e.g. "warehouse" becomes
        // "warehouse1". The allowed set is still looked up by the unsuffixed name.
        DynamicObjectCollection afterEntryRows = entryRow.getDynamicObjectCollection("afterentity");
        if (afterEntryRows.isEmpty()) {
            return;
        }

        // The entry's display name is read once per entry row and used in every sub-row message.
        String entryName = entryRow.getDataEntityType().getDisplayName().getLocaleValue();
        for (int subEntryIdx = 0; subEntryIdx < afterEntryRows.size(); subEntryIdx++) {
            DynamicObject afterEntryRow = afterEntryRows.get(subEntryIdx);

            for (String warehouseField : warehouseFields) {
                DynamicObject warehouseDym = afterEntryRow.getDynamicObject(warehouseField + "1");
                Set<Long> allowWhIdSet = getWarehouseIdSet(warehouseField);
                if (!existWarehouse(warehouseDym, allowWhIdSet)) {
                    // Sub-row numbers are 1-based as well, and the message names both the entry
                    // row and the sub-row position.
                    String afterRowIdx = String.valueOf(subEntryIdx + 1);
                    String warehouseName = warehouseDym.getString("name");
                    ErrorCode errCode = new InvBillErrorCode().getERROR_SUBENTITY_WAREHOUSESET_OPERATOR(entryName,
                            beforeRowIdx, afterEntryRow.getDataEntityType().getDisplayName().getLocaleValue(), afterRowIdx,
                            warehouseName, operatorStringName);
                    String msg = errCode.getMessage();

                    // 根据控制等级加入到返回的message
                    if ("2".equals(controlLevel)) {
                        addMessage(entity, msg, ErrorLevel.Error);
                    } else if ("1".equals(controlLevel)) {
                        addMessage(entity, msg, ErrorLevel.Warning);
                    }
                }
            }
        }

    }

    /**
     * 是否存在与指定集合中
     *
     * @param warehouseDym
     * @param allowWhIdSet
     */
    private boolean existWarehouse(DynamicObject warehouseDym, Set<Long> allowWhIdSet) {
        // Example: with allowed ids {101, 102}, a warehouse whose pk is 103 returns false and a
        // message is added, while pk 101 returns true. The cast requires the primary key to be a
        // Long.
        if (null == warehouseDym) {
            // 没有填仓库字段,不进行校验
            return true;
        }
        // A null or empty set means the data control gave no restriction, so any warehouse passes.
        if (CollectionUtils.isEmpty(allowWhIdSet)) {
            // 不管控
            return true;
        }
        return allowWhIdSet.contains((Long) warehouseDym.getPkValue());
    }

    /**
     * 校验子分录额外仓库隔离
     *
     * @param entity
     * @param entryRow
     * @param beforeRowIdx
     * @param warehouseFields
     */
    private void checkWarehouseIsolateWithSubEntity(ExtendedDataEntity entity, DynamicObject entryRow,
                                                    String beforeRowIdx, List<String> warehouseFields) {
        // No empty check is needed here, since an empty collection just skips the loop.
        DynamicObjectCollection afterEntryRows = entryRow.getDynamicObjectCollection("afterentity");
        String entryName = entryRow.getDataEntityType().getDisplayName().getLocaleValue();
        for (int i = 0; i < afterEntryRows.size(); i++) {
            DynamicObject afterEntryRow = afterEntryRows.get(i);

            for (String warehouseField : warehouseFields) {
                DynamicObject warehouseDym = afterEntryRow.getDynamicObject(warehouseField + "1");
                // Null warehouses are skipped before the set lookup. existWarehouse would also
                // accept them.
                if (CommonUtils.isNull(warehouseDym)) {
                    continue;
                }

                //通过warehouseField获取配置的可控仓库id
                Set<Long> allowWhIdSet = getWarehouseIdSet(warehouseField);
                if (!existWarehouse(warehouseDym, allowWhIdSet)) {
                    String afterRowIdx = String.valueOf(i + 1);
                    String warehouseName = warehouseDym.getString("name");
                    ErrorCode errCode = new InvBillErrorCode().getERROR_SUBENTITY_WAREHOUSESET_ISOLATE_OPERATOR(entryName,
                            beforeRowIdx, afterEntryRow.getDataEntityType().getDisplayName().getLocaleValue(), afterRowIdx,
                            warehouseName);
                    String msg = errCode.getMessage();
                    // 仓库隔离不可保存
                    addErrorMessage(entity, msg);
                }
            }
        }

    }

    private Map<String, Map<String, Object>> loadParam(ExtendedDataEntity[] dataEntities, String key) {
        // With no entities there is nothing to look up, so an empty map is returned.
        if (null == dataEntities) {
            return Collections.emptyMap();
        }
        // Distinct organization ids keep the batch query small: three bills from organizations 1,
        // 1 and 2 give [1, 2] and a single call.
        List<Long> orgIds = Stream.of(dataEntities)
                .map(item -> item.getDataEntity().getLong("org.id")).distinct()
                .collect(Collectors.toList());
        return AppParameterHelper.getBatchAppParameterByFormId(entityKey, orgIds);
    }

}
