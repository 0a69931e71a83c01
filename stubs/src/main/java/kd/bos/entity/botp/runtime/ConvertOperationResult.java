/* Stand-in for the host platform's push (kd.bos): the result of a push, with the target bills it made. */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

    private final List<DynamicObject> targets;
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private String message;

    public ConvertOperationResult(List<DynamicObject> targets) {
        this.targets = targets;
    }

    public boolean isSuccess() {
        return message == null && billReports.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** The target bills, new and not saved. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider refrencedataProvider, MainEntityType targetType) {
        refrencedataProvider.fillReferenceData(targets.toArray(), targetType);
        return targets;
    }
}
