/*
 * Immutable pair of a success flag and a message. InvDirectTranHelper leaves the message null on
 * success and fills it with the collected errors on failure.
 */
package kd.scmc.im.business.helper.directTran;

/**
 * 处理结果
 */
public class HandleResult {

    private final boolean success;
    private final String msg;

    public HandleResult(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }
}
