/* Stand-in for the host platform (kd.bos): one validation message of an operation. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {

    private final Object pkValue;
    private final String billNo;
    private final int dataEntityIndex;
    private final ErrorLevel level;
    private final String message;

    public OperateErrorInfo(Object pkValue, String billNo, int dataEntityIndex, ErrorLevel level, String message) {
        this.pkValue = pkValue;
        this.billNo = billNo;
        this.dataEntityIndex = dataEntityIndex;
        this.level = level;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getBillNo() {
        return billNo;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }
}
