/*
 * Distributed-transaction step that deletes the downstream bills named in its call parameters.
 * When the delete fails, it throws KDBizException carrying the operation's message.
 */
package kd.scmc.im.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 直接调拨单反审核的分布式事务服务：删除下游的协同单据
 */
public class TransDirUnAuditCallSrmService {

    /**
     * 参数 param：{ids: 下游单据ID, entityName: 下游单据标识}
     */
    @SuppressWarnings("unchecked")
    public void callSrmService(CommonParam commonParam) {
        // Expects a "param" map holding an "ids" list and an "entityName". If param or ids is
        // missing, the code fails with NullPointerException before anything is deleted.
        Map<String, Object> param = (Map<String, Object>) commonParam.get("param");
        List<Long> ids = (List<Long>) param.get("ids");
        OperationResult result = OperationServiceHelper.executeOperate("delete", (String) param.get("entityName"), ids.toArray(),
            OperateOption.create());
        // Failure surfaces as an exception, not a return value, so the caller's transaction sees
        // the delete as failed.
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }
}
