/*
 * Looks up a business type's default line type id through the cache.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 行类型帮助类
 */
public class LineTypeHelper {

    /**
     * 业务类型的默认行类型（bd_biztype.defaultlinetype），没有时为 null
     */
    public static Long getDefaultLineType(Long bizTypeId) {
        DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache(bizTypeId, "bd_biztype", "defaultlinetype");
        long lineTypeId = bizType == null ? 0L : bizType.getLong("defaultlinetype");
        // An empty reference reads as 0. Both a missing business type and 0 become null, so
        // callers only need to test for one case.
        return lineTypeId == 0L ? null : lineTypeId;
    }
}
