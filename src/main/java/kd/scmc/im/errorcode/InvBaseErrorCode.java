/*
 * Builds the bill-not-found error code with its localized message; each call creates a new
 * ErrorCode.
 */
package kd.scmc.im.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 库存基础错误码
 */
public class InvBaseErrorCode {

    public static ErrorCode getBILL_NOT_EXISTS() {
        return new ErrorCode("BILL_NOT_EXISTS", ResManager.loadKDString("单据不存在。", "InvBaseErrorCode_0", "scmc-im-opplugin"));
    }
}
