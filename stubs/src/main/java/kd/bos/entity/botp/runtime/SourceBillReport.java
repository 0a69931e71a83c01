/* Stand-in for the host platform's push (kd.bos): why a source bill was not pushed. */
package kd.bos.entity.botp.runtime;

public class SourceBillReport {

    private final String rowInfo;
    private final String failMessage;

    public SourceBillReport(String rowInfo, String failMessage) {
        this.rowInfo = rowInfo;
        this.failMessage = failMessage;
    }

    public String getRowInfo() {
        return rowInfo;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
