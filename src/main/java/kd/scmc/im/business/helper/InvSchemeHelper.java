/*
 * Plain accessors that return the default inbound and outbound inventory status and inventory type
 * references held on an inventory scheme record.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 库存事务帮助类：库存事务（im_invscheme）的默认入库、出库库存状态和库存类型
 */
public class InvSchemeHelper {

    public static DynamicObject getDefaultInvStatus(DynamicObject invScheme) {
        return invScheme.getDynamicObject("defaultinvstatus");
    }

    public static DynamicObject getDefaltInvtype(DynamicObject invScheme) {
        return invScheme.getDynamicObject("defaultinvtype");
    }

    public static DynamicObject getDefaultOutInvStatus(DynamicObject invScheme) {
        return invScheme.getDynamicObject("defaultoutinvstatus");
    }

    public static DynamicObject getDefaltOutInvtype(DynamicObject invScheme) {
        return invScheme.getDynamicObject("defaultoutinvtype");
    }
}
