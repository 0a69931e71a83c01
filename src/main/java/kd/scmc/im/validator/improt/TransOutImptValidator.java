/*
 * Checks imported transfer-out bills (billcretype "1") against the stock orgs the current user may
 * operate. validate() loads the permitted and started orgs once, on the first imported bill. For
 * each imported bill it passes the out org, in org and transtype to checkOrg, which returns
 * isSuccess and, on failure, errMsg. Transtype "A" requires both orgs to be equal; any other
 * transtype requires them to differ and the in org to be permitted. When no permitted orgs are
 * found, the org checks are skipped.
 */
package kd.scmc.im.validator.improt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.business.helper.NewInvOrgHelper;

/**
 * @Description 导入校验器
 */
public class TransOutImptValidator extends AbstractValidator {
    /**
     * Bills with any other billcretype are skipped by validate.
     */
    private static final String BILLCRETYPE_IMPORT = "1";
    /**
     * 有后台绑定的操作权限的组织
     */
    private List<Long> hasPermissionOrgs=new ArrayList<>();


    @Override
    public void validate() {

        boolean permissionLoaded = false;
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity dataEntity = dataEntities[i];
            DynamicObject billObj = dataEntity.getDataEntity();
            // 非导入的数据，不在下方作校验
            String billCreType = billObj.getString("billcretype");
            if (!BILLCRETYPE_IMPORT.equals(billCreType)) {
                continue;
            }
            // 获取当前用户有权限的库存组织
            if (!permissionLoaded) {
                // Permitted orgs are loaded once, while handling the first imported bill. The same
                // list is reused for the rest of the batch.
                permissionLoaded = true;
                RequestContext requestContext = RequestContext.get();
                String currUserId = requestContext.getUserId();
                // The permission lookup uses the fixed form id "im_transoutbill" and the app id of
                // the bill being validated; get returns null when the helper found no orgs, which
                // the next check handles.
                hasPermissionOrgs = getHasPermissionOrgs("im_transoutbill",this.getValidateContext().getBillEntityType().getAppId()).get(currUserId);
            }
            // 没有有权限的组织时，不作组织校验
            if(hasPermissionOrgs == null || hasPermissionOrgs.isEmpty()){
                continue;
            }
            //调拨类型
            String transType = billObj.getString("transtype");

            // 出库组织
            DynamicObject org = billObj.getDynamicObject("org");
            // 入库组织
            DynamicObject inOrg = billObj.getDynamicObject("inorg");


            // checkOrg reads id and number from both orgs directly, so both must be set on the
            // bill.
            Map<String, Object> checkOrgResult = checkOrg(org, inOrg, transType);

            boolean isSuccess = (Boolean) checkOrgResult.get("isSuccess");
            if (!isSuccess) {
                String errMsg=String.valueOf(checkOrgResult.get("errMsg"));
                addErrorMessage(dataEntity, errMsg);
            }

        }
    }

    /**
     * Returns a map whose isSuccess is always set; errMsg is present only when isSuccess is false,
     * and the first failed rule ends the check.
     */
    private Map<String, Object> checkOrg(DynamicObject org, DynamicObject inOrg, String transType) {
        Map<String, Object> checkResult = new HashMap<>();
        Long orgId = org.getLong("id");
        String orgNum = org.getString("number");
        Long inOrgId = inOrg.getLong("id");
        String inOrgNum = inOrg.getString("number");
        // Transtype "A" checks only that the two orgs are equal, with no permission check; every
        // other transtype takes the branch below.
        if (("A").equals(transType)) {
            // 出库组织必须与入库组织保持一致
            if (!orgId.equals(inOrgId)) {
                String errMsg = String.format(ResManager.loadKDString("组织内调拨的出库组织“%1s”必须与入库组织“%2s”保持一致。",
                        "TransOutImptValidator_0", "scmc-im-opplugin",new Object[0]), orgNum, inOrgNum);
                checkResult.put("isSuccess", Boolean.FALSE);
                checkResult.put("errMsg",errMsg);
                return checkResult;
            }
        } else {
            // 出库组织必须与入库组织不能相同
            if (orgId.equals(inOrgId)){
                String errMsg = String.format(ResManager.loadKDString("组织内调拨的出库组织“%1s”与入库组织“%2s”不能相同。",
                        "TransOutImptValidator_1", "scmc-im-opplugin", new Object[0]), orgNum, inOrgNum);
                checkResult.put("isSuccess", Boolean.FALSE);
                checkResult.put("errMsg",errMsg);
                return checkResult;
            }
            // 获取可以有权操作的库存组织
            List<Long> inCrossOrgs = new ArrayList<>();
            // Builds the permitted orgs minus the out org; for example, permitted [10, 20, 30] and
            // out org 10 give [20, 30], so in org 20 passes and 40 fails.
            for(Long pOrgId : hasPermissionOrgs) {
                //剔除出库组织
                if(pOrgId.equals(orgId)){
                    continue;
                }
                inCrossOrgs.add(pOrgId);

            }
            // 入库组织必须有权限
            if(!inCrossOrgs.contains(inOrgId)){
                String errMsg = String.format(ResManager.loadKDString("跨组织调拨时入库组织%s输入有误，请输入与出库组织不同且有权限的库存组织。",
                        "TransOutImptValidator_2", "scmc-im-opplugin", new Object[0]), inOrgNum);
                checkResult.put("isSuccess", Boolean.FALSE);
                checkResult.put("errMsg",errMsg);
                return checkResult;
            }
        }
        checkResult.put("isSuccess",Boolean.TRUE);
        return checkResult;

    }


    /**
     * @Description 获取有权限的库存组织
     * @param formId 单据id
     * @param appId  应用id
     * @return  Map<String, List<Long>> 的key是当前用户id
     */

    public static Map<String,List<Long>> getHasPermissionOrgs(String formId,String appId){
        // The map is keyed by the current user's id, so it holds at most one entry.
        RequestContext requestContext = RequestContext.get();
        String currUserId = requestContext.getUserId();
        /**
         * map的key是当前用户id,后台绑定有操作权限
         */
        Map<String,List<Long>> userToPermissOrgs=new HashMap<>();
        List<Map<String, String>> hasPermissionOrgs = NewInvOrgHelper.getHasPermissionAndStartedInvOrg(formId, appId);

        // An empty or null helper result gives an empty map, so the caller's get returns null.
        if (hasPermissionOrgs == null || hasPermissionOrgs.isEmpty()) {
            return new HashMap<>();
        }
        for (Map<String, String> orgData : hasPermissionOrgs) {
            if(!userToPermissOrgs.containsKey(currUserId)){
                userToPermissOrgs.put(currUserId,new ArrayList<>(10));
            }
            // Each org id arrives as a string and is parsed with Long.valueOf, which throws
            // NumberFormatException on non-numeric text.
            Long pOrgId = Long.valueOf(orgData.get("id"));
            userToPermissOrgs.get(currUserId).add(pOrgId);
        }

        return userToPermissOrgs;

    }

}
