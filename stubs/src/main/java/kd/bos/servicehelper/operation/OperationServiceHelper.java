/* Stand-in for the host platform's operation service (kd.bos): see host.Operation. */
package kd.bos.servicehelper.operation;

import host.Operation;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    /** Runs the operation on the given objects, or on the stored objects with the given pks. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] objectsOrPks,
        OperateOption option) {
        return Operation.execute(operationKey, entityNumber, objectsOrPks, option);
    }
}
