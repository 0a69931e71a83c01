/*
 * Builds lists of inventory organizations that the current user may use on a form, each as a map
 * of id and number strings. The second method narrows the first list to organizations that have a
 * warehouse setup with start status B.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 库存组织帮助类
 */
public class NewInvOrgHelper {

    /**
     * 当前用户在该表单上有权限的库存组织（bos_org.fisinventory），每个组织为 id、number
     */
    public static List<Map<String, String>> getPermissionOrgsByAppId(String formId, String appId) {
        List<Map<String, String>> orgs = new ArrayList<>();
        List<Long> orgIds = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), formId);
        // An empty permission list returns early, before any query with an empty in list is built.
        if (orgIds.isEmpty()) {
            return orgs;
        }
        QFilter filter = new QFilter("id", "in", orgIds).and("fisinventory", "=", true);
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,number", filter.toArray())) {
            Map<String, String> orgData = new HashMap<>();
            // Ids are stored as strings so they can be matched against the string org ids of the
            // warehouse setups.
            orgData.put("id", org.getString("id"));
            orgData.put("number", org.getString("number"));
            orgs.add(orgData);
        }
        return orgs;
    }

    /**
     * 当前用户在该表单上有权限且已启用库存（有已启用的仓库设置）的库存组织，每个组织为 id、number
     */
    public static List<Map<String, String>> getHasPermissionAndStartedInvOrg(String formId, String appId) {
        List<Map<String, String>> orgs = getPermissionOrgsByAppId(formId, appId);
        // Every setup with status B is read without an org filter, and its org id is kept as a
        // string. The set makes each membership test constant time.
        Set<String> startedOrgIds = QueryServiceHelper.query("im_warehousesetup", "org", new QFilter("startstatus", "=", "B").toArray())
                .stream().map(row -> row.getString("org")).collect(Collectors.toSet());
        // removeIf can change the list because the first method built it as an ArrayList.
        orgs.removeIf(org -> !startedOrgIds.contains(org.get("id")));
        return orgs;
    }
}
