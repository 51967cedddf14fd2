// Stand-in for the host platform's validator base: the bills, option and keys of the operation,
// and the error messages added per bill.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    protected String entityKey;
    private String operateKey;
    private OperateOption option;
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    /** Called by the operation before validate. */
    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option, String operateKey, String entityKey) {
        this.dataEntities = dataEntities;
        this.option = option;
        this.operateKey = operateKey;
        this.entityKey = entityKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The fields the validator reads; the stand-in loads whole bills, so none are needed. */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        OperateErrorInfo error = new OperateErrorInfo(getClass().getSimpleName(), ErrorLevel.Error,
                dataEntity.getDataEntity().getPkValue());
        error.setMessage(message);
        errors.add(error);
    }

    public List<OperateErrorInfo> getErrors() {
        return errors;
    }
}
