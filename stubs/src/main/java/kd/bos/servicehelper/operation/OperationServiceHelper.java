/* Stand-in for the host platform's operation service (kd.bos): see host.Operation. */
package kd.bos.servicehelper.operation;

import host.Operation;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    /** Runs the operation on the given objects. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
        OperateOption option) {
        return Operation.execute(operationKey, entityNumber, dataEntities, false, option);
    }

    /** Runs the operation on the stored objects with the given primary keys. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
        OperateOption option) {
        return Operation.execute(operationKey, entityNumber, pks, true, option);
    }
}
