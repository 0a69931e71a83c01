/*
 * Filters a source-bill map down to the delivery notice and return application entries, keeping
 * their id lists.
 */
package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 套件管理帮助类
 */
public class KitManagementHelper {

    /**
     * 需要复核检验标记的来源单据：来源中的发货通知单和退货申请单
     */
    public static Map<String, List<Long>> reCheckInspectBill(Map<String, List<Long>> srcBillMap) {
        Map<String, List<Long>> inspectBillMap = new HashMap<>(2);
        srcBillMap.forEach((entity, ids) -> {
            if ("sm_delivernotice".equals(entity) || "sm_returnapply".equals(entity)) {
                // The same list objects are shared with the input map, so a change to one list
                // shows in both maps.
                inspectBillMap.put(entity, ids);
            }
        });
        return inspectBillMap;
    }
}
