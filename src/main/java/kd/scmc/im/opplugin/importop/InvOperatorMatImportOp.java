/*
 * Checks spreadsheet rows for inventory-operator material control records before the base batch
 * import saves them. save first scans all rows to bulk-load organizations by number and
 * non-invalid operators by operator number. It then checks each row in turn and removes any row
 * that fails, logging the reason against the row's start index, so only passing rows reach
 * super.save. The control dimension decides which of operator, operator group, department,
 * material and material group must be filled, and the fields it does not use are nulled.
 * Per-organization lookups are cached in instance maps and reused across rows.
 */
package kd.scmc.im.opplugin.importop;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.enums.EnableStatusEnum;
import kd.scmc.im.enums.InvalidEnum;

/**
 * 库管员物料控制引入检查
 */
public class InvOperatorMatImportOp extends BatchImportPlugin {

    /**
     * Maps organization number to id, filled only by cacheBaseData from bos_org. A number missing
     * here means no organization with that number was found, which checkOrg reports as not
     * existing.
     */
    private Map<String, Long> orgCache = new HashMap<>();
    /**
     * Maps organization number to the inventory operator group ids that organization can use,
     * minus the current user's invalid groups. Filled lazily by checkOrg, so by the time checkData
     * reads it for a row that passed checkOrg, the entry is present.
     */
    private Map<String, List<Long>> orgGroupListMap = new HashMap<>();
    /**
     * These three maps cache base-data filters per organization id, one map per entity, so
     * BaseDataServiceHelper is asked at most once per organization and entity for the life of this
     * plugin instance.
     */
    private Map<Long, QFilter> matBaseDataFilterMap = new HashMap<>(16);
    private Map<Long, QFilter> matGroupBaseDataFilterMap = new HashMap<>(16);
    private Map<Long, QFilter> operatorGroupBaseDataFilterMap = new HashMap<>(16);
    // 有权限的库存组织集合
    private HashSet<String> hasPermissionOrgSet;
    // 用户已失效的库管组
    private List<Long> userInvalidGrpList;
    // <库存组织id，<库管组编码,库管组id>>
    private Map<Long, Map<String, Long>> orgOperatorGroupMap = new HashMap<>(16);
    // <库管员编码,<库管组id,库管员>>
    private Map<String, Map<Long, DynamicObject>> operatorCache = new HashMap<>(16);

    /**
     * The order matters: cacheBaseData must fill orgCache and operatorCache before
     * beforeImportBill reads them.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // An empty batch returns null without calling super.save.
        if (rowdatas.isEmpty()) {
            return null;
        }
        //缓存基础资料
        cacheBaseData(rowdatas);
        //引入前置校验
        beforeImportBill(rowdatas, logger);
        // rowdatas has by now lost every row that failed a check, because checkData removes them
        // through the shared iterator.
        return super.save(rowdatas, logger);
    }

    /**
     * Loads the permitted organization numbers and the user's invalid groups once per batch. Each
     * call to checkData then consumes exactly one row, so the loop advances the iterator only
     * inside checkData.
     */
    protected void beforeImportBill(List<ImportBillData> rowdatas, ImportLogger logger) {

        Iterator<ImportBillData> iterator = rowdatas.iterator();
        this.hasPermissionOrgSet = getHasPermissionOrgSet();
        long currUserId = RequestContext.get().getCurrUserId();
        // With invalid set to true, this is the list of groups in which the current user's
        // operator entry is invalid. It may be null when there are none, which
        // getOperatorGroupByOrg tolerates.
        this.userInvalidGrpList = getOperatorGroupByUser(currUserId, true);

        // Row Level verification
        while (iterator.hasNext()) {
            checkData(logger, iterator);
        }
    }

    /**
     * 数据校验
     */
    private void checkData(ImportLogger logger, Iterator<ImportBillData> iterator) {

        // The original data of the import line, the data in the entity is in sequence, and the data will be modified.
        ImportBillData rowData = iterator.next();

        // Line number
        int index = rowData.getStartIndex();

        // Excel data (Map converted to Json format)
        JSONObject data = rowData.getData();

        // 控制维度不能为空
        if (StringUtils.isBlank(data.getString("controldimension"))) {
            // Every failure path logs, removes the current row through the iterator, and returns,
            // so later checks never see a rejected row.
            logger.log(index, ResManager.loadKDString("控制维度不能为空。", "InvOperatorMatImportOp_7", "scmc-im-opplugin", new Object[]{})).fail();
            iterator.remove();
            return;
        }

        // 根据控制维度清空多余的数据
        clearDataByControlDimension(data);

        // 库存组织
        Map<String, Object> orgMap = (Map<String, Object>) data.get("org");
        // checkOrg also fills orgGroupListMap for this organization, which haveOrgGroupList below
        // relies on.
        boolean orgValid = checkOrg(logger, orgMap, index);

        if (!orgValid) {
            iterator.remove();
            return;
        }

        // 控制维度
        String controlDimension = data.getString("controldimension");
        String orgNum = (String) orgMap.get("number");

        Long orgId = orgCache.get(orgNum);
        List<Long> haveOrgGroupList = orgGroupListMap.get(orgNum);

        // 控制维度为库管员-物料、库管员-物料分类时，库管员不能为空
        if ("OPER_MATER".equals(controlDimension) || "OPER_MATERGRP".equals(controlDimension)) {
            Map<String, Object> operatorMap = (Map<String, Object>) data.get("operator");
            if (operatorMap == null || StringUtils.isBlank(operatorMap.get("operatornumber"))) {
                logger.log(index, ResManager.loadKDString("库管员不能为空。", "InvOperatorMatImportOp_0", "scmc-im-opplugin", new Object[]{})).fail();
                iterator.remove();
                return;
            }
        }

        // 控制维度为库管组-物料、库管组-物料分类、库管员-物料、库管员-物料分类时，库管组不能为空，且存在该库管组权限
        if ("OPERGRP_MATERGRP".equals(controlDimension) || "OPERGRP_MATER".equals(controlDimension) || "OPER_MATER".equals(controlDimension) || "OPER_MATERGRP".equals(controlDimension)) {
            Map<String, Object> operatorGroupMap = (Map<String, Object>) data.get("operatorgroup");
            if (operatorGroupMap == null || StringUtils.isBlank(operatorGroupMap.get("number"))) {
                logger.log(index, ResManager.loadKDString("库管组不能为空。", "InvOperatorMatImportOp_1", "scmc-im-opplugin", new Object[]{})).fail();
                iterator.remove();
                return;
            }
            Object groupNumber = operatorGroupMap.get("number");
            // The group number must both exist among the organization's inventory groups and map
            // to an id in haveOrgGroupList. A group where the current user is invalid therefore
            // fails here even though it exists.
            Map<String, Long> groupMap = cacheOperatorGroup(orgId);
            if (!groupMap.containsKey(groupNumber) || !haveOrgGroupList.contains(groupMap.get(groupNumber))) {
                logger.log(index, ResManager.loadKDString("没有编码为%s的库管组权限。", "InvOperatorMatImportOp_2", "scmc-im-opplugin", new Object[]{groupNumber})).fail();
                iterator.remove();
                return;
            }

            // 控制维度为库管员-物料、库管员-物料分类时，判断库管员是否属于对应的库管组
            if ("OPER_MATER".equals(controlDimension) || "OPER_MATERGRP".equals(controlDimension)) {
                Map<String, Object> operatorMap = (Map<String, Object>) data.get("operator");
                String operatorNumber = (String) operatorMap.get("operatornumber");
                Map<Long, DynamicObject> grpIdToOperatorMap = operatorCache.get(operatorNumber);
                // An operator number can belong to several groups, so the operator is looked up
                // under the id of the row's group. Example: operator "A01" cached for groups 10
                // and 20, with the row naming group 20, gives the group-20 operator entry. If the
                // row names group 30, the row fails.
                if (grpIdToOperatorMap == null || grpIdToOperatorMap.get(groupMap.get(groupNumber)) == null) {
                    logger.log(index, ResManager.loadKDString("库管员在该库管组下不存在或已失效。", "InvOperatorMatImportOp_3", "scmc-im-opplugin", new Object[]{})).fail();
                    iterator.remove();
                    return;
                }
                DynamicObject operatorDyn = grpIdToOperatorMap.get(groupMap.get(groupNumber));
                // Writes the resolved primary key back into the row, so the saved record points at
                // the operator entry of this specific group rather than one matched by number
                // alone.
                operatorMap.put("id", operatorDyn.getPkValue());
            }
        }

        // 控制维度为库管员-物料、部门-物料、库管组-物料时，物料不能为空，存在物料
        if ("OPER_MATER".equals(controlDimension) || "DEPT_MATER".equals(controlDimension) || "OPERGRP_MATER".equals(controlDimension)) {
            Map<String, Object> materialMap = (Map<String, Object>) data.get("material");
            if (materialMap == null || StringUtils.isBlank(materialMap.get("number"))) {
                logger.log(index, ResManager.loadKDString("物料不能为空。", "InvOperatorMatImportOp_4", "scmc-im-opplugin", new Object[]{})).fail();
                iterator.remove();
                return;
            }
            String materialNum = (String) materialMap.get("number");
            QFilter materialQ = new QFilter("number", "=", materialNum);
            QFilter baseDataFilter = cacheBaseDataFilter(orgId, "bd_material", matBaseDataFilterMap);
            Map<Object, DynamicObject> materials = BusinessDataServiceHelper
                    .loadFromCache("bd_material", "id", materialQ.and(baseDataFilter).toArray());
            if (materials == null || materials.isEmpty()) {
                logger.log(index, ResManager.loadKDString("物料“%s”不存在。", "DefaultWarehouseImportOp_1", "scmc-im-opplugin", new Object[]{materialNum})).fail();
                iterator.remove();
                return;
            }
        }

        // 控制维度为库管组-物料分类、库管员-物料分类、部门-物料分类时，物料分类不能为空，存在对应物料分类
        if ("OPERGRP_MATERGRP".equals(controlDimension) || "OPER_MATERGRP".equals(controlDimension) || "DEPT_MATERGRP".equals(controlDimension)) {
            Map<String, Object> materialGroupMap = (Map<String, Object>) data.get("materialgroup");
            if (materialGroupMap == null || StringUtils.isBlank(materialGroupMap.get("number"))) {
                logger.log(index, ResManager.loadKDString("物料分类不能为空。", "InvOperatorMatImportOp_5", "scmc-im-opplugin", new Object[]{})).fail();
                iterator.remove();
                return;
            }
            String grpNumber = (String) materialGroupMap.get("number");
            // The material group must be enabled, match the number, and be visible to the
            // organization through its cached base-data filter; failing any of these gives the
            // same message.
            QFilter qFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
            qFilter.and("number", "=", grpNumber);
            QFilter baseDataFilter = cacheBaseDataFilter(orgId, "bd_materialgroup", matGroupBaseDataFilterMap);
            qFilter.and(baseDataFilter);
            Map<Object, DynamicObject> groupMap = BusinessDataServiceHelper
                    .loadFromCache("bd_materialgroup", "number", qFilter.toArray());
            if (groupMap == null || groupMap.isEmpty()) {
                logger.log(index, ResManager.loadKDString("物料分类“%s”不存在或已禁用。", "DefaultWarehouseImportOp_2", "scmc-im-opplugin", new Object[]{grpNumber})).fail();
                iterator.remove();
                return;
            }
        }

        // 控制维度为部门-物料、部门-物料分类时，部门不能为空

        if ("DEPT_MATER".equals(controlDimension) || "DEPT_MATERGRP".equals(controlDimension)) {
            // Only presence is checked for the department; no lookup is made here.
            Map<String, Object> deptMap = (Map<String, Object>) data.get("dept");
            if (deptMap == null || StringUtils.isBlank(deptMap.get("number"))) {
                logger.log(index, ResManager.loadKDString("库管部门不能为空。", "InvOperatorMatImportOp_6", "scmc-im-opplugin", new Object[]{})).fail();
                iterator.remove();
                return;
            }
        }

    }


    /**
     * 缓存库存组织下的库管组
     */
    private Map<String, Long> cacheOperatorGroup(Long orgId) {
        // Returns the organization's inventory operator groups as group number to id. The map is
        // built once per organization id and reused afterwards, so callers share the cached
        // instance.
        Map<String, Long> groupMap = new HashMap<>(16);
        if (orgOperatorGroupMap.containsKey(orgId)) {
            groupMap = orgOperatorGroupMap.get(orgId);
        } else {
            // The filters limit the result to groups visible to the organization and of the
            // inventory group type.
            QFilter[] qFilters = getQFilter(orgId);
            Map<Object, DynamicObject> groupObjMap = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", "id,number", qFilters);
            for (DynamicObject groupObj : groupObjMap.values()) {
                groupMap.put(groupObj.getString("number"), groupObj.getLong("id"));
            }
            orgOperatorGroupMap.put(orgId, groupMap);
        }
        return groupMap;
    }

    /**
     * 校验库存组织
     */
    private boolean checkOrg(ImportLogger logger, Map<String, Object> orgMap, Integer index) {
        // Fails for a missing or blank number, a number not found in orgCache, or an organization
        // not in the user's permitted set, in that order.
        if (orgMap == null || StringUtils.isBlank(orgMap.get("number"))) {// 校验库存组织
            logger.log(index, ResManager.loadKDString("库存组织不能为空。", "WarehouseSetupImportOp_6", "scmc-im-opplugin", new Object[]{})).fail();
            return false;
        }
        String orgNum = (String) orgMap.get("number");
        Long orgId = orgCache.get(orgNum);
        if (orgId == null) {
            logger.log(index, ResManager.loadKDString("编码为“%s”的库存组织不存在。", "WarehouseSetupImportOp_1", "scmc-im-opplugin", new Object[]{orgNum})).fail();
            return false;
        }
        List<Long> haveOrgGroupList = orgGroupListMap.get(orgNum);
        // An empty cached list is treated as absent, so an organization with no usable groups is
        // queried again on every row that names it.
        if (haveOrgGroupList == null || haveOrgGroupList.isEmpty()) {
            haveOrgGroupList = getOperatorGroupByOrg(orgId, this.userInvalidGrpList);
            orgGroupListMap.put(orgNum, haveOrgGroupList);
        }
        // Permission is checked after the group list is cached, so the cache can hold entries for
        // organizations that are then rejected.
        if (!this.hasPermissionOrgSet.contains(orgNum)) {
            logger.log(index, ResManager.loadKDString("库存组织无权限或非库存组织。", "WarehouseSetupImportOp_2", "scmc-im-opplugin", new Object[]{orgNum})).fail();
            return false;
        }
        return true;
    }

    /**
     * Collects the ids of inventory-type operator groups visible to the organization and drops any
     * that appear in userInvalidGrpList. Example: visible groups 10, 20, 30 with invalid list [20]
     * gives [10, 30].
     */
    private List<Long> getOperatorGroupByOrg(Long orgId, List<Long> userInvalidGrpList) {
        List<Long> operatorGroupList = new ArrayList<>(16);
        QFilter[] qFilters = getQFilter(orgId);
        Map<Object, DynamicObject> groupObjMap =
                BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", "id", qFilters);
        if (groupObjMap != null && groupObjMap.size() > 0) {
            for (DynamicObject groupObj : groupObjMap.values()) {
                if (groupObj != null) {
                    operatorGroupList.add((Long) groupObj.getPkValue());
                }
            }
        }
        if (userInvalidGrpList != null && !userInvalidGrpList.isEmpty()) {
            // Removal relies on Long equality between these primary keys and the ids read from
            // bd_operator.
            operatorGroupList.removeAll(userInvalidGrpList);
        }
        return operatorGroupList;
    }

    private QFilter[] getQFilter(Long orgId) {
        QFilter baseDataFilter = cacheBaseDataFilter(orgId, "bd_operatorgroup", operatorGroupBaseDataFilterMap);
        // Both callers use this pair, so the number-to-id map and the accessible id list are drawn
        // from the same set of groups.
        QFilter grpTypeFilter = new QFilter("operatorgrouptype", "=", OperatorGrpTypeEnum.INVENTORYGRP.getValue());
        return new QFilter[]{baseDataFilter, grpTypeFilter};
    }

    /**
     * 缓存基础数据过滤
     */
    private QFilter cacheBaseDataFilter(Long orgId, String entity, Map<Long, QFilter> baseDataFilterMap) {
        // The map is keyed only by organization id, so each entity needs its own map; callers pass
        // the one that matches the entity.
        QFilter baseDataFilter = null;
        if (baseDataFilterMap.containsKey(orgId)) {
            baseDataFilter = baseDataFilterMap.get(orgId);
        } else {
            baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
            baseDataFilterMap.put(orgId, baseDataFilter);
        }
        return baseDataFilter;
    }


    /**
     * 根据用户及失效状态获取库管组
     */
    private static List<Long> getOperatorGroupByUser(long userID, boolean invalid) {
        // Stays null when the query finds no rows, so callers must check for null as well as for
        // empty.
        List<Long> operatorGroupList = null;
        QFilter userQ = new QFilter("operatorid", "=", userID);
        QFilter grpTypeQ = new QFilter("opergrptype", "=", OperatorGrpTypeEnum.INVENTORYGRP.getValue());
        String invalidValue = InvalidEnum.NO.getValue();
        // invalid true selects the YES value of the invalid flag, and false selects NO.
        if (invalid) {
            invalidValue = InvalidEnum.YES.getValue();
        }
        grpTypeQ.and("invalid", "=", invalidValue);
        DynamicObjectCollection operatorCollection =
                QueryServiceHelper.query("bd_operator", "id,operatorgrpid", new QFilter[]{userQ, grpTypeQ});
        if (operatorCollection != null && operatorCollection.size() > 0) {
            operatorGroupList = new ArrayList<>(operatorCollection.size());
            for (DynamicObject operator : operatorCollection) {
                if (operator != null) {
                    // 库管组
                    operatorGroupList.add(operator.getLong("operatorgrpid"));
                }
            }
        }
        return operatorGroupList;
    }

    /**
     * Pre-cache the base data of the imported data
     */
    protected void cacheBaseData(final List<ImportBillData> rowDatas) {

        // Collects distinct numbers only, so each organization and operator is queried once,
        // however many rows name it.
        Iterator<ImportBillData> iterator = rowDatas.iterator();

        HashSet<String> orgNumberList = new HashSet<>();
        HashSet<String> operatorNumberList = new HashSet<>();

        while (iterator.hasNext()) {

            // The original data of the import line, the data in the entity is in sequence, and the data will be modified.
            ImportBillData rowData = iterator.next();

            // Excel data (Map converted to Json format)
            JSONObject data = rowData.getData();

            // 库存组织
            Map<String, Object> orgMap = (Map<String, Object>) data.get("org");
            if (orgMap == null || StringUtils.isBlank(orgMap.get("number"))) {
                // Skipping here also skips the operator on this row; such a row fails checkOrg
                // later anyway.
                continue;
            }
            String orgNum = (String) orgMap.get("number");
            orgNumberList.add(orgNum);

            // 库管员
            Map<String, Object> operatorMap = (Map<String, Object>) data.get("operator");
            if (operatorMap == null || StringUtils.isBlank(operatorMap.get("operatornumber"))) {
                continue;
            }
            String operatorNumber = (String) operatorMap.get("operatornumber");
            operatorNumberList.add(operatorNumber);
        }

        if (!orgNumberList.isEmpty()) {
            QFilter numberQ = new QFilter("number", "in", orgNumberList);
            // Organizations are loaded by number alone. Permission and type are checked later in
            // checkOrg against hasPermissionOrgSet.
            DynamicObject[] orgList = BusinessDataServiceHelper
                    .load("bos_org", "id,number", new QFilter[]{numberQ});
            for (DynamicObject org : orgList) {
                orgCache.put(org.getString("number"), (Long) org.getPkValue());
            }
        }

        if (!operatorNumberList.isEmpty()) {
            QFilter operatorNumberQ = new QFilter("operatornumber", "in", operatorNumberList);
            // Only operator entries not marked invalid are cached, so an invalid entry shows up in
            // checkData as not found in the group.
            QFilter operatorInvalidQ = new QFilter("invalid", "=", InvalidEnum.NO.getValue());
            Map<Object, DynamicObject> operatorMap = BusinessDataServiceHelper
                    .loadFromCache("bd_operator", "id,operatornumber,operatorgrpid", operatorNumberQ.and(operatorInvalidQ).toArray());
            for (DynamicObject operator : operatorMap.values()) {
                String operatorNumber = operator.getString("operatornumber");
                Long operatorGrpId = operator.getLong("operatorgrpid");
                // Builds operator number to group id to operator entry. If two valid entries share
                // both number and group, the first one returned is kept.
                if (operatorCache.containsKey(operatorNumber)) {
                    Map<Long, DynamicObject> grpIdToOperatorMap = operatorCache.get(operatorNumber);
                    if (!grpIdToOperatorMap.containsKey(operatorGrpId)) {
                        grpIdToOperatorMap.put(operatorGrpId, operator);
                    }
                } else {
                    Map<Long, DynamicObject> grpIdToOperatorMap = new HashMap<>();
                    grpIdToOperatorMap.put(operatorGrpId, operator);
                    operatorCache.put(operatorNumber, grpIdToOperatorMap);
                }
            }
        }


    }

    protected HashSet<String> getHasPermissionOrgSet() {
        HashSet<String> userToPermissionOrgSet = new HashSet<>(16);
        // Query the inventory organizations with permission of the current user
        List<Map<String, String>> hasPermissionOrgList = NewInvOrgHelper.getPermissionOrgsByAppId("im_invoperatormat", null);
        if (hasPermissionOrgList == null || hasPermissionOrgList.isEmpty()) {
            // With no permitted organizations the set is empty, and every row then fails checkOrg.
            return userToPermissionOrgSet;
        }
        for (Map<String, String> orgData : hasPermissionOrgList) {
            userToPermissionOrgSet.add(orgData.get("number"));
        }
        return userToPermissionOrgSet;
    }

    /**
     * 根据控制维度清空多余的数据
     */
    private void clearDataByControlDimension(JSONObject data) {
        String controlDimension = data.getString("controldimension");
        // controlDimension is non-blank here because checkData rejects blank values first.
        // Example: OPER_MATER keeps org, operator, operatorgroup and material, and nulls dept and
        // materialgroup.
        switch (controlDimension) {
            case "OPER_MATER":
                data.put("dept", null);
                data.put("materialgroup", null);
                break;
            case "OPER_MATERGRP":
                data.put("dept", null);
                data.put("material", null);
                break;
            case "OPERGRP_MATER":
                data.put("operator", null);
                data.put("dept", null);
                data.put("materialgroup", null);
                break;
            case "OPERGRP_MATERGRP":
                data.put("operator", null);
                data.put("dept", null);
                data.put("material", null);
                break;
            case "DEPT_MATER":
                data.put("operator", null);
                data.put("operatorgroup", null);
                data.put("materialgroup", null);
                break;
            case "DEPT_MATERGRP":
                data.put("operator", null);
                data.put("operatorgroup", null);
                data.put("material", null);
                break;
            // Any other value clears nothing. checkData then runs none of the dimension-specific
            // checks, so such a row is tested only on its organization.
            default:
                break;
        }
    }

}
