/*
 * After the operation transaction, it builds a per-bill write-back parameter map from the bills
 * and sends it to the purchase service's updatePurModulereceiptDownStreamData through
 * DispatchServiceHelper. A reply with success false becomes a KDBizException carrying the reply's
 * message. Empty parameters, or a null or empty reply, end the method quietly.
 */
package kd.scmc.im.opplugin.inbill;

import java.util.Map;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.im.business.helper.ScmPurDownPushInvHelper;

public class PurInBillWriteBackScmOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(PurInBillWriteBackScmOp.class);

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 参数准备.
        Map<Long, Map<String, Object>> param = ScmPurDownPushInvHelper.buildWriteBackParam(e.getDataEntities());
        // No bill produced write-back data, so the service is not called.
        if (param.isEmpty()) {
            return;
        }

        // 服务应用
        String serviceappid = "scm";
        // 服务模型名字
        String serviceentityid = "pur";
        // 服务方法名字
        String servicename = "IBillGenericService";
        // 方法名字
        String operationname = "updatePurModulereceiptDownStreamData";

        // 调用上游采购服务回写，使用DispatchServiceHelper接口.
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService(serviceappid,
                serviceentityid, servicename, operationname, new Object[] {param});

        // A missing or empty reply is taken as no failure.
        if (result == null || result.isEmpty()) {
            return;
        }

        Boolean success = (Boolean) result.get("success");
        // Boolean.FALSE.equals treats an absent or null success value as not failed, so only an
        // explicit false throws.
        if (Boolean.FALSE.equals(success)) {
            String message = (String) result.get("message");
            throw new KDBizException(message);
        }
    }

}
