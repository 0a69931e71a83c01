/*
 * Checks the warehouses on a stock bill's entry rows against the warehouse ids that the
 * data-control helpers allow for that bill, and reports any row whose warehouse is outside that
 * set. validate fetches application parameters for all bills' out orgs in one batch. For each bill
 * it then runs a people-scope check when "fpeoplescop" is set and not "0", and an isolation check
 * when "fwarehouseisolate" is TRUE. Each check first fills the shared allowed-id map for the
 * current bill, then walks the entry rows, and the "afterentity" sub-rows for three bill types.
 * Any exception is logged and becomes an error on every bill.
 */
package kd.scmc.im.validator.tpl;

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
 * 调出仓管人员与调出仓库关联关系校验器
 */
public class WarehouseOutOperatorValidator extends AbstractValidator {

    private final static Log log = LogFactory.getLog(WarehouseOutOperatorValidator.class);


    /**
     * Maps a form id to the entry warehouse fields to check. Only "im_transdirbill" is configured,
     * with the single field "outwarehouse".
     */
    private Map<String, List<String>> extValidateWarehouseFields = new HashMap<>(4);

    /**
     * Holds the allowed warehouse ids per field for the bill being checked. Each load overwrites
     * entries left by earlier bills or the other check, so a check must load before it reads.
     */
    private Map<String, Set<Long>> allAllowWhIdSet = new HashMap<>(4);


    public WarehouseOutOperatorValidator() {
        initWarehouseValidateFields();
    }

    /**
     * Builds a limit helper from the given result handle for each field, and asks it for the
     * allowed ids of the entry field path, e.g. "billentry.outwarehouse".
     */
    private void loadWarehouseIdSet(DynamicObject billEntity, DataCtrlSchemeResultHandle dataCtrlSchemeResultHandle, String... warehouseFields) {
        for (String warehouseField : warehouseFields) {
            Set<Long> allowWhIdSet = InvBizDataCtrlHelper.buildLimitHelper(dataCtrlSchemeResultHandle)
                    .getDataByDataCtrl(billEntity, entityKey, "billentry." + warehouseField);

            allAllowWhIdSet.put(warehouseField, allowWhIdSet);
        }
    }


    /**
     * A field with no loaded set falls back to the set stored under "warehouse". If that key was
     * never loaded either, the result is null.
     */
    private Set<Long> getWarehouseIdSet(String warehouseField) {
        if (!allAllowWhIdSet.containsKey(warehouseField)) {
            //未加载的字段回退使用仓库字段的结果
            warehouseField = "warehouse";
        }
        return allAllowWhIdSet.get(warehouseField);
    }

    /**
     * 仓库字段配置
     */
    private void initWarehouseValidateFields() {
        extValidateWarehouseFields.put("im_transdirbill", Collections.singletonList("outwarehouse"));
    }


    /**
     * Bills are checked in order, and people scope runs before isolation. Both checks write the
     * same "outwarehouse" key, so the isolation check reloads its own set rather than reusing the
     * people-scope set.
     */
    @Override
    public void validate() {

        try (TraceSpan span = Tracer.create("WarehouseOperatorValidator", "validate")) {
            // The second argument is not used by loadParam. The map is keyed by out-org id, and
            // each value holds that org's parameter values by name.
            final Map<String, Map<String, Object>> paramsMap = loadParam(this.dataEntities, "fpeoplescop");
            for (ExtendedDataEntity entity : dataEntities) {
                DynamicObject billEntity = entity.getDataEntity();

                Object fpeoplescop = getParam(paramsMap, billEntity, "fpeoplescop");
                // A non-null value other than "0" is passed on as the control level.
                // checkPeopleScope reacts only to "1" and "2".
                if (null != fpeoplescop && !fpeoplescop.equals("0")) {
                    // 当启用仓库人员控制时，才需要进行校验处理
                    checkPeopleScope(entity, (String) fpeoplescop);
                }
                Object fwarehouseisolate = getParam(paramsMap, billEntity, "fwarehouseisolate");
                // Only a Boolean TRUE turns the isolation check on. A string "true" or a null
                // value skips it.
                if (Boolean.TRUE.equals(fwarehouseisolate)) {
                    checkWarehouseIsolate(entity);
                }
            }
        } catch (Exception e) {
            // A failure in any bill stops the whole loop. Every bill in the batch then gets the
            // same generic error, including bills that passed.
            log.error("库存单据库管员校验发生异常", e);
            if (null != this.dataEntities) {
                for (ExtendedDataEntity entity : this.dataEntities) {
                    addErrorMessage(entity, "库存单据库管员校验发生异常");
                }
            }
        }
    }

    private Object getParam(Map<String, Map<String, Object>> paramsMap, DynamicObject billEntity, String paramName) {
        // Looks up parameters by the string form of the bill's out-org id. A bill whose org is
        // missing from the map gets null for every parameter.
        String orgId = billEntity.getString("outorg.id");
        Map<String, Object> param = paramsMap.get(orgId);
        if (null != param) {
            return param.get(paramName);
        }
        return null;
    }

    /**
     * Returns null for any form id other than the configured one.
     */
    private List<String> getWarehouseFields() {
        return extValidateWarehouseFields.get(entityKey);
    }

    /**
     * Adds an Error for control level "2" and a Warning for "1". Any other level builds the
     * message but adds nothing.
     */
    private void checkPeopleScope(ExtendedDataEntity entity, String controlLevel) {
        DynamicObject billEntity = entity.getDataEntity();

        // A bill with no out operator is not checked for people scope at all.
        DynamicObject operator = billEntity.getDynamicObject("outoperator");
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

        boolean isTransBill = this.isTransBill();

        // Loads only "outwarehouse", using the people-scope handle, whatever fields are
        // configured. Other fields fall back through getWarehouseIdSet.
        loadWarehouseIdSet(billEntity, new WarehousePeopleScopeResultHandle(false), "outwarehouse");

        for (int i = 0; i < entryRows.size(); i++) {
            // The row number shown in messages is one-based: index 2 is shown as "3".
            String beforeRowIdx = String.valueOf(i + 1);
            DynamicObject entryRow = entryRows.get(i);
            for (String warehouseField : warehouseFields) {
                DynamicObject warehouseDym = entryRow.getDynamicObject(warehouseField);
                Set<Long> allowWhIdSet = getWarehouseIdSet(warehouseField);
                // A row fails only when its warehouse is set and the allowed set is non-empty.
                // Only then is the warehouse name read.
                if (!existWarehouse(warehouseDym, allowWhIdSet)) {
                    String warehouseName = warehouseDym.getString("name");
                    String entryName = entryRow.getDataEntityType().getDisplayName().getLocaleValue();
                    ErrorCode errCode = new InvBillErrorCode().getERROR_WAREHOUSESET_OPERATOR(entryName,
                            beforeRowIdx, warehouseName, operatorStringName);
                    String msg = errCode.getMessage();

                    if ("2".equals(controlLevel)) {
                        // 严格控制
                        addMessage(entity, msg, ErrorLevel.Error);
                    } else if ("1".equals(controlLevel)) {
                        // 提示控制
                        addMessage(entity, msg, ErrorLevel.Warning);
                    }
                }
            }
            // The sub-rows are checked once per entry row, after that row's own fields.
            if (isTransBill) {
                checkPeopleScopeWithSubEntity(entity, entryRow, beforeRowIdx, warehouseFields, operatorStringName, controlLevel);
            }
        }


    }

    /**
     * Always reports at Error level, with no control level. The allowed ids are loaded for every
     * configured field, using the isolation handle.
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

        boolean isTransBill = this.isTransBill();

        loadWarehouseIdSet(billEntity, new WarehouseIsolateResultHandle(), warehouseFields.toArray(new String[0]));

        for (int i = 0; i < entryRows.size(); i++) {
            DynamicObject entryRow = entryRows.get(i);
            for (String warehouseField : warehouseFields) {
                DynamicObject warehouseDym = entryRow.getDynamicObject(warehouseField);
                String beforeRowIdx = String.valueOf(i + 1);
                Set<Long> allowWhIdSet = getWarehouseIdSet(warehouseField);
                if (!existWarehouse(warehouseDym, allowWhIdSet)) {
                    String warehouseName = warehouseDym.getString("name");
                    String entryName = entryRow.getDataEntityType().getDisplayName().getLocaleValue();
                    ErrorCode errCode = new InvBillErrorCode().getERROR_WAREHOUSESET_ISOLATE_OPERATOR(entryName,
                            beforeRowIdx, warehouseName);
                    String msg = errCode.getMessage();
                    addErrorMessage(entity, msg);
                }
                // This call sits inside the field loop, so it runs once for each configured field.
                // Each run walks all fields on all sub-rows.
                if (isTransBill) {
                    checkWarehouseIsolateWithSubEntity(entity, entryRow, beforeRowIdx, warehouseFields);
                }
            }
        }
    }

    /**
     * Only these three form ids have "afterentity" sub-rows checked.
     */
    private boolean isTransBill() {
        String entityName = this.entityKey;
        return entityName.equals("im_assembbill") || entityName.equals("im_disassemblebill")
                || entityName.equals("im_adjustbill");
    }


    /**
     * Uses the same allowed set as the parent field and the same control-level mapping as
     * checkPeopleScope. The message also names the sub-entry and its one-based row number.
     */
    private void checkPeopleScopeWithSubEntity(ExtendedDataEntity entity, DynamicObject entryRow, String beforeRowIdx,
                                               List<String> warehouseFields, String operatorStringName, String controlLevel) {
        DynamicObjectCollection afterEntryRows = entryRow.getDynamicObjectCollection("afterentity");
        if (afterEntryRows.isEmpty()) {
            return;
        }
        String entryName = entryRow.getDataEntityType().getDisplayName().getLocaleValue();
        for (int subEntryIdx = 0; subEntryIdx < afterEntryRows.size(); subEntryIdx++) {
            DynamicObject afterEntryRow = afterEntryRows.get(subEntryIdx);
            for (String warehouseField : warehouseFields) {
                // A sub-row field is named like its parent field plus "1", e.g. "outwarehouse1".
                DynamicObject warehouseDym = afterEntryRow.getDynamicObject(warehouseField + "1");
                Set<Long> allowWhIdSet = getWarehouseIdSet(warehouseField);
                if (!existWarehouse(warehouseDym, allowWhIdSet)) {
                    String afterRowIdx = String.valueOf(subEntryIdx + 1);
                    String warehouseName = warehouseDym.getString("name");
                    ErrorCode errCode = new InvBillErrorCode().getERROR_SUBENTITY_WAREHOUSESET_OPERATOR(
                            entryName, beforeRowIdx,
                            afterEntryRow.getDataEntityType().getDisplayName().getLocaleValue(),
                            afterRowIdx, warehouseName, operatorStringName);
                    String msg = errCode.getMessage();
                    if ("2".equals(controlLevel)) {
                        // 严格控制
                        addMessage(entity, msg, ErrorLevel.Error);
                    } else if ("1".equals(controlLevel)) {
                        // 提示控制
                        addMessage(entity, msg, ErrorLevel.Warning);
                    }
                }
            }
        }
    }

    /**
     * Returns true when a row should pass.
     */
    private boolean existWarehouse(DynamicObject warehouseDym, Set<Long> allowWhIdSet) {
        if (null == warehouseDym) {
            //如果仓库字段为空，则返回true（不进行校验）
            return true;
        }

        // A null or empty set counts as no restriction, so every warehouse passes.
        if (CollectionUtils.isEmpty(allowWhIdSet)) {
            return true;
        }

        // Assumes the warehouse primary key is a Long. Any other key type fails the cast, and
        // validate then catches the exception.
        return allowWhIdSet.contains((Long) warehouseDym.getPkValue());
    }


    /**
     * Unlike existWarehouse, this calls contains directly. An empty allowed set therefore fails
     * every filled sub-row warehouse instead of letting it pass.
     */
    private void checkWarehouseIsolateWithSubEntity(ExtendedDataEntity entity, DynamicObject entryRow, String beforeRowIdx,
                                                    List<String> warehouseFields) {

        DynamicObjectCollection afterEntryRows = entryRow.getDynamicObjectCollection("afterentity");
        String entryName = entryRow.getDataEntityType().getDisplayName().getLocaleValue();
        for (int i = 0; i < afterEntryRows.size(); i++) {
            DynamicObject afterEntryRow = afterEntryRows.get(i);
            for (String warehouseField : warehouseFields) {
                DynamicObject warehouseDym = afterEntryRow.getDynamicObject(warehouseField + "1");
                // A sub-row without a warehouse is skipped rather than reported.
                if (CommonUtils.isNull(warehouseDym)) {
                    //仓库为空时跳过
                    continue;
                }
                Long warehouseId = (Long) warehouseDym.getPkValue();
                Set<Long> allowWhIdSet = getWarehouseIdSet(warehouseField);
                if (!allowWhIdSet.contains(warehouseId)) {
                    String afterRowIdx = String.valueOf(i + 1);
                    String warehouseName = warehouseDym.getString("name");
                    ErrorCode errCode = new InvBillErrorCode().getERROR_SUBENTITY_WAREHOUSESET_ISOLATE_OPERATOR(
                            entryName, beforeRowIdx,
                            afterEntryRow.getDataEntityType().getDisplayName().getLocaleValue(),
                            afterRowIdx, warehouseName);
                    String msg = errCode.getMessage();

                    addErrorMessage(entity, msg);
                }
            }
        }
    }

    /**
     * With no bills it returns an empty map, so getParam finds nothing and neither check runs.
     */
    private Map<String, Map<String, Object>> loadParam(ExtendedDataEntity[] dataEntities, String key) {
        if (null == dataEntities) {
            return Collections.emptyMap();
        }
        // Removes duplicate org ids, so bills that share an out org cost one lookup. Two bills
        // from org 100 and one from org 200 give [100, 200].
        List<Long> orgIds = Stream.of(dataEntities).map(item -> item.getDataEntity().getLong("outorg.id"))
                .distinct().collect(Collectors.toList());
        // The parameters are read for this validator's form id.
        return AppParameterHelper.getBatchAppParameterByFormId(entityKey, orgIds);
    }


}
