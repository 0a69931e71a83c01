/*
 * Resets a bill's book date to the start of its business date's day, leaving the book date as it
 * is when biztime is null.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.utils.DateUtils;

/**
 * 关账日期帮助类
 */
public class CloseDateHelper {

    /**
     * 按业务日期重算记账日期：记账日期取业务日期当天；没有业务日期时保留原记账日期
     */
    public static void initBookDate(String entityKey, DynamicObject bill) {
        if (bill.getDate("biztime") != null) {
            bill.set("bookdate", DateUtils.getDayStartTime(bill.getDate("biztime")));
        }
    }
}
