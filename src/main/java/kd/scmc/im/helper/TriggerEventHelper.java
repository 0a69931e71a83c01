/*
 * Fires one business event for a batch of bills, passing all their primary keys in a single call.
 */
package kd.scmc.im.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessEventServiceHelper;

/**
 * 业务事件触发
 */
public class TriggerEventHelper {

    /**
     * 触发单据该操作类型的业务事件，事件编码为“单据标识_操作类型”，如 im_assembbill_submit
     */
    public void triggerEventByOp(DynamicObject[] bills, String operateType, String formId, OperateOption option) {
        // A null or empty array triggers nothing.
        if (bills == null || bills.length == 0) {
            return;
        }
        List<Object> billIds = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            billIds.add(bill.getPkValue());
        }
        // For example, formId im_assembbill with operateType submit fires "im_assembbill_submit".
        BusinessEventServiceHelper.triggerEvent(formId + "_" + operateType, billIds);
    }
}
