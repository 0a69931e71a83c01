/* Stand-in for the host platform's org service (kd.bos): an org's accounting org is its stored bos_org.company. */
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class OrgUnitServiceHelper {

    /** {id, number, name} of the org's accounting org, empty when it has none. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean includeSelf, boolean checkPermission) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = Store.load("bos_org", orgId);
        DynamicObject accountingOrg = org == null ? null : org.getDynamicObject("company");
        if (accountingOrg != null) {
            company.put("id", accountingOrg.getPkValue());
            company.put("number", accountingOrg.getString("number"));
            company.put("name", accountingOrg.getString("name"));
        }
        return company;
    }
}
