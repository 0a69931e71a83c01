/*
 * Stand-in for the host platform (kd.bos): the base of validators. The host hands each one the
 * bills that are still valid; an Error or FatalError fails a bill, other messages do not.
 */
package kd.bos.entity.validate;

import java.util.HashSet;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    protected String entityKey;
    private String operateKey;
    private OperateOption option;
    private ValidateContext validateContext;
    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    /** Stand-in: what the host hands the validator before validate(). */
    public void initialize(ExtendedDataEntity[] dataEntities, String entityKey, String operateKey, OperateOption option) {
        this.dataEntities = dataEntities;
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.validateContext = new ValidateContext(Store.type(entityKey));
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation's name from the form's $meta operations, else its key. */
    public String getOperationName() {
        return Store.type(entityKey).getOperationName(operateKey);
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    /** A message that does not fail the bill. */
    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        validateResult.getAllErrorInfo().add(new OperateErrorInfo(dataEntity.getBillPkId(), dataEntity.getBillNo(),
            dataEntity.getDataEntityIndex(), level, message));
    }
}
