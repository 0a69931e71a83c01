/*
 * Checks and prepares warehouse-setup import rows before the batch import plugin saves them. save
 * first runs cacheBaseData, which fills instance caches: the current user's permitted
 * organizations, a material filter per organization, the material inventory records named in the
 * batch, the inventory-group operators, and the audited, enabled warehouses. beforeImportBill then
 * checks each row against those caches. It removes every failing row from the list and logs the
 * failure at the row's start index. The caches are instance fields that keep growing, so later
 * batches handled by the same instance reuse what earlier ones loaded.
 */
package kd.scmc.im.opplugin.importop;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.enums.EnableStatusEnum;

/**
 * 仓库设置数据导入
 *
 */
public class WarehouseSetupImportOp extends BatchImportPlugin {

    /**
     * Maps an organization number to a map of material master number to its
     * bd_materialinventoryinfo record. cacheBaseData fills it and handleRowData only reads it.
     */
    private Map<String, Map<String, DynamicObject>> materialDymOrgMap = new HashMap<>();
    /**
     * Maps an organization number to a one-element filter list for that organization. An entry
     * exists only for organizations found in bos_org, so a missing organization gets no entry and
     * is looked up again next time.
     */
    private Map<String,List<QFilter>> orgAndBaseFilter = new HashMap<>();
    /**
     * Holds both the number and the name of every operator in an inventory-type operator group, so
     * an imported operator value matches if it equals either.
     */
    private Set<Object> bizOperatorSet  = new HashSet<>();

    /**
     * Maps a user id to the numbers of the organizations that user may use in im_warehousesetup.
     * The whole map is replaced when the current user's entry is missing or empty.
     */
    private Map<String, List<String>> userToPermissOrgs =new HashMap<>(16);
    // 仓库编码集合
    private Set<Object> wareHouses = new HashSet<>();

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        cacheBaseData(rowdatas, logger);
        // Must run after cacheBaseData, because the row checks read the caches without loading
        // anything themselves.
        beforeImportBill(rowdatas, logger);
        if (rowdatas.isEmpty()) {
            return null;
        }
        return super.save(rowdatas, logger);
    }

    protected void beforeImportBill(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The iterator is handed over so each check can remove its current row in place while the
        // loop goes on.
        for (Iterator<ImportBillData> iterator = rowdatas.iterator();iterator.hasNext();){
            handleRowData(logger, iterator);
        }
    }

    /**
     * @Description 处理每行数据
     * @Param [logger, iterator]
     * @return void
     */
    private void handleRowData(ImportLogger logger, Iterator<ImportBillData> iterator) {
        // Takes exactly one element per call, which keeps it in step with the hasNext check in
        // beforeImportBill.
        ImportBillData rowdata = iterator.next();
        int index = rowdata.getStartIndex();
        JSONObject data  = rowdata.getData();

        // 默认启用状态，启用
        data.put("enable",EnableStatusEnum.ENABLE.getValue());

        // orgMap and its number are not null here, because cacheBaseData already removed rows with
        // a missing or blank organization.
        Map<String, Object> orgMap = (Map)data.get("org");
        String orgNum = (String) orgMap.get("number");
        Map<String, DynamicObject> materialDymMap = materialDymOrgMap.get(orgNum);

        RequestContext requestContext = RequestContext.get();
        String currUserId = requestContext.getUserId();
        // Never null after cacheBaseData, because getHasPermissionOrgs always stores an entry for
        // the current user, though the list may be empty.
        List<String> hasPermissionOrgs = this.userToPermissOrgs.get(currUserId);
        Boolean hasPermission = Boolean.FALSE;
        for (String org : hasPermissionOrgs) {
            if (orgNum.equals(org)) {
                hasPermission = Boolean.TRUE;
                break;
            }
        }
        // One message covers both an organization without permission and a non-inventory
        // organization, since neither appears in the permitted list.
        if (!hasPermission) {
            logger.log(index,ResManager.loadKDString("库存组织无权限或非库存组织。", "WarehouseSetupImportOp_2", "scmc-im-opplugin", new Object[0])).fail();
            iterator.remove();
            return;
        }

        Boolean isallowpartialneginv = data.getBoolean("isallowpartialneginv");
        // Only an explicit true forces the all-negative flag to false, so the two flags are never
        // both true; a null or false value leaves isallowallneginv as imported.
        if (isallowpartialneginv != null && isallowpartialneginv == true){
            data.put("isallowallneginv",Boolean.FALSE);
        }

        Map<String,Object> wareHouse = (Map) data.get("warehouse");
        if (wareHouse == null){
            logger.log(index,ResManager.loadKDString("请填写仓库信息。", "WarehouseSetupImportOp_3", "scmc-im-opplugin", new Object[0]) ).fail();
            iterator.remove();
            return;
        }
        String wareHouseNum = (String)wareHouse.get("number");
        // Warehouse numbers come from cacheWareHouses, so a warehouse that exists but is disabled
        // or has another status is rejected with the same message.
        if (!this.wareHouses.contains(wareHouseNum)){
            logger.log(index,String.format(ResManager.loadKDString("编码为“%s”的仓库不存在或已禁用或不是审核状态。", "WarehouseSetupImportOp_4", "scmc-im-opplugin", new Object[0]),wareHouseNum) ).fail();
            iterator.remove();
            return;
        }

        // Each material entry must match a record cached for this row's organization. Entries
        // without a material are skipped, and the first unknown number rejects the whole row.
        List<Map<String,Object>> listData = (List) data.get("materialentity");
        if (listData != null){
            for (Map<String,Object> row : listData){
                Map<String,Object> material = (Map) row.get("materialnumber");
                if(material == null) {
                    continue;
                }
                String materialNum = (String)material.get("number");
                // materialDymMap is not null when this runs, because any organization whose rows
                // carry material numbers got a map in cacheBaseData, even if its query found
                // nothing.
                DynamicObject materialDym = materialDymMap.get(materialNum);
                if(materialDym == null) {
                    logger.log(index,String.format(ResManager.loadKDString("物料编码“%s”不存在。", "WarehouseSetupImportOp_5", "scmc-im-opplugin", new Object[0]),materialNum) ).fail();
                    iterator.remove();
                    return;
                }

                // 物料分组编码置空
                row.put("materialgrpnumber",null);
            }
        }

        // Operator entries are optional; a row without them has passed every check by here.
        List<Map<String,Object>> listOperatorData = (List) data.get("operatorentity");
        if (listOperatorData == null){
            return;
        }
        for (Map<String,Object> row : listOperatorData){
            Map<String,Object> operator = (Map) row.get("operatoruser");
            if (operator == null){
                continue;
            }
            // The operator value is read from the key named by "importprop", which defaults to
            // "number". The result must match the operator numbers or names cached by
            // cache4BizOperator.
            String operatorNum = (String)operator.get((String)operator.getOrDefault("importprop","number"));
            // Match is by exact string against the numbers and names collected in bizOperatorSet.
            // The first operator that does not match rejects the row.
            Boolean operatorCheck = bizOperatorSet.contains(operatorNum);
            if (!operatorCheck){
                logger.log(index,String.format(ResManager.loadKDString("编码为“%s”的业务员不存在或不为库存组类型的业务员。", "WarehouseSetupImportOp_0", "scmc-im-opplugin", new Object[0]),operatorNum) ).fail();
                iterator.remove();
                return;
            }
        }


    }

    /**
     * Runs in one pass over the rows. It drops rows whose organization is missing, blank or
     * unknown, and gathers per organization the material numbers that are not yet cached. It then
     * loads those numbers with one query per organization and refreshes the operator and warehouse
     * caches.
     */
    protected void cacheBaseData(List<ImportBillData> rowdatas, ImportLogger logger) {
        Map<String,Set<Object>> materialNumsMap = new HashMap<>(16);
        Iterator<ImportBillData> iterator = rowdatas.iterator();

        RequestContext requestContext = RequestContext.get();
        String currUserId = requestContext.getUserId();
        List<String> hasPermissionOrgs = this.userToPermissOrgs.get(currUserId);
        // A user with no permitted organizations has an empty list, so the permission query runs
        // again on every batch.
        if (hasPermissionOrgs == null || hasPermissionOrgs.isEmpty()) {
            this.userToPermissOrgs = getHasPermissionOrgs();
            hasPermissionOrgs = this.userToPermissOrgs.get(currUserId);
        }

        while (iterator.hasNext()){
            ImportBillData rowdata = iterator.next();
            JSONObject data = rowdata.getData();
            int index = rowdata.getStartIndex();
            Map<String, Object> orgMap = (Map)data.get("org");
            if (orgMap == null){
                logger.log(index,ResManager.loadKDString("库存组织不能为空。", "WarehouseSetupImportOp_6", "scmc-im-opplugin", new Object[0]) ).fail();
                iterator.remove();
                continue;
            }
            String orgNum = (String) orgMap.get("number");
            if (StringUtils.isBlank(orgNum)){
                logger.log(index,ResManager.loadKDString("库存组织不能为空。", "WarehouseSetupImportOp_6", "scmc-im-opplugin", new Object[0]) ).fail();
                iterator.remove();
                continue;
            }
            
            // Read before this batch loads anything, so it only marks numbers cached by earlier
            // batches.
            Map<String, DynamicObject> materialCacheMap = materialDymOrgMap.get(orgNum);
            // On failure no filter is stored, so bos_org is queried again for each later row with
            // the same unknown number.
            if(!orgAndBaseFilter.containsKey(orgNum)){
                QFilter qFilter = new QFilter("number","=",orgNum);
                DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org","id,number",qFilter.toArray());
                if (org == null){
                    logger.log(index,String.format(ResManager.loadKDString("编码为“%s”的库存组织不存在。",
                    		"WarehouseSetupImportOp_1", "scmc-im-opplugin", new Object[0]),orgNum) ).fail();
                    iterator.remove();
                    continue;
                }
                // Builds the base-data control filter that limits bd_materialinventoryinfo to
                // records usable by this organization's id.
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo",(Long)org.getPkValue());
                List<QFilter> orgAndFilter = new ArrayList<>();
                orgAndFilter.add(baseDataFilter);
                orgAndBaseFilter.put(orgNum,orgAndFilter);
            }
            List<Map<String,Object>> listData = (List) data.get("materialentity");
            if (listData == null){
                continue;
            }
            for (Map<String,Object> row : listData){
                Map<String,Object> material = (Map) row.get("materialnumber");
                if(material == null) {
                    continue;
                }
                String materialNum = (String)material.get("number");
                // Cached numbers are skipped and repeats collapse in the set. For example, two
                // rows of organization A that both list M1, with nothing cached yet, give {A:
                // {M1}} and one query.
                if(materialCacheMap != null && materialCacheMap.containsKey(materialNum)) {
                    continue;
                }
                Set<Object>  materialNums = materialNumsMap.get(orgNum);

                if(materialNums == null) {
                    materialNums = new HashSet<>();
                    materialNumsMap.put(orgNum,materialNums);
                }
                materialNums.add(materialNum);
            }
        }
        if (materialNumsMap.size() > 0) {
            Iterator<Map.Entry<String,Set<Object>>> mIterator=materialNumsMap.entrySet().iterator();
            while(mIterator.hasNext()) {
                Map.Entry<String,Set<Object>> next = mIterator.next();
                String orgNum = next.getKey();
                Set<Object> materialNums = next.getValue();
                List<QFilter> orgAndFilter = orgAndBaseFilter.get(orgNum);
                // Skips an organization that has no stored filter instead of querying without one.
                if (orgAndFilter == null){
                    continue;
                }
                // The material-number condition is passed beside the filter kept for this org, which
                // stays unchanged, so numbers first seen in a later batch are loaded too.
                QFilter baseDataFilter = orgAndFilter.get(0);

                Map<Object, DynamicObject> materialDymLoad = BusinessDataServiceHelper.loadFromCache(
                        "bd_materialinventoryinfo",
                        new QFilter[]{baseDataFilter, new QFilter("masterid.number", "in", materialNums)});

                // Numbers the query does not return stay absent from the map, which handleRowData
                // reports as a nonexistent material.
                Map<String, DynamicObject> materialDymMap = materialDymOrgMap.get(orgNum);
                if(materialDymMap == null) {
                    materialDymMap = new HashMap<>(16);
                    materialDymOrgMap.put(orgNum, materialDymMap);
                }

                // 放置所有物料信息到缓存中
                for (DynamicObject materialDym : materialDymLoad.values()) {
                    // Keyed by the master number, the same value rows carry under
                    // materialnumber.number.
                    materialDymMap.put(materialDym.getString("masterid.number"), materialDym);
                }
            }
        }

        // Both caches are reloaded on every batch and only added to, so entries removed from the
        // database stay in them for the life of this instance.
        cache4BizOperator();
        cacheWareHouses();
    }

    /**
     * @Description 缓存库存组类型的业务员
     * @Param []
     * @return void
     */
    protected void cache4BizOperator(){
        // Only groups whose operatorgrouptype is the inventory group type count, so operators from
        // other group types fail the row check.
        QFilter opergrpFilter = new QFilter("operatorgrouptype","=", OperatorGrpTypeEnum.INVENTORYGRP.getValue());
        Map<Object,DynamicObject> operatorGroups = BusinessDataServiceHelper.loadFromCache(
                "bd_operatorgroup",
                "id,entryentity.operator",
                opergrpFilter.toArray());

        for(DynamicObject operatorGroup: operatorGroups.values()){
            DynamicObjectCollection operatorEntries = operatorGroup.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : operatorEntries){
                DynamicObject operator = entry.getDynamicObject("operator");
                // Entries without an operator are skipped so that getString is never called on
                // null.
                if (operator != null){
                    String number = operator.getString("number");
                    bizOperatorSet.add(number);
                    bizOperatorSet.add(operator.getString("name"));
                }
            }
        }
    }

    /**
     * @Description 缓存已审核且启用的仓库
     * @Param []
     * @return void
     */
    protected void cacheWareHouses(){
        // Keeps only warehouses with status "C" that are enabled, matching the wording of the
        // rejection message in handleRowData.
        QFilter wareHouseFilter = new QFilter("status","=","C");
        wareHouseFilter.and(new QFilter("enable","=",EnableStatusEnum.ENABLE.getValue()));
        Map<Object,DynamicObject> bizWareHouses = BusinessDataServiceHelper.loadFromCache(
                "bd_warehouse",
                "number",
                wareHouseFilter.toArray());
        for (DynamicObject bizWareHouse :bizWareHouses.values()){
            // Null values are skipped defensively before reading the number.
            if (bizWareHouse == null){
                continue;
            }
            String wareHouseNum = bizWareHouse.getString("number");
            this.wareHouses.add(wareHouseNum);
        }
    }

    /**
     * Builds a map whose only key is the current user, holding the numbers of the organizations
     * NewInvOrgHelper returns for im_warehousesetup. When nothing is returned, the list is empty
     * and every row then fails the permission check.
     */
    protected Map<String, List<String>> getHasPermissionOrgs(){
        RequestContext requestContext = RequestContext.get();
        String currUserId = requestContext.getUserId();
        Map<String, List<String>> userToPermissOrgs = new HashMap<>(16);
        List<Map<String, String>> hasPermissionOrgs = NewInvOrgHelper.getPermissionOrgsByAppId("im_warehousesetup", null);

        if (hasPermissionOrgs == null || hasPermissionOrgs.isEmpty()) {
            userToPermissOrgs.put(currUserId,new ArrayList<>(10));
        } else {
            for (Map<String, String> orgData : hasPermissionOrgs) {
                // The list is created the first time an organization is added and reused for the
                // remaining ones.
                if (!userToPermissOrgs.containsKey(currUserId)) {
                    userToPermissOrgs.put(currUserId,new ArrayList<>(10));
                }
                userToPermissOrgs.get(currUserId).add(orgData.get("number"));
            }
        }
        return userToPermissOrgs;
    }
}
