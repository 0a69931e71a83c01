/* Stand-in for the host platform (kd.bos): a business error shown to the user. */
package kd.bos.exception;

import kd.bos.dataentity.resource.ResManager;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    /** The error code's message with its placeholders filled by the arguments. */
    public KDBizException(ErrorCode errorCode, Object... args) {
        super(ResManager.loadKDString(errorCode.getMessage(), errorCode.getCode(), "bos", args));
    }
}
