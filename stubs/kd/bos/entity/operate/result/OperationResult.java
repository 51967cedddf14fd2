// Stand-in for the host platform's operation result: success pks, messages and errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> infos = new ArrayList<>();
    private String message = "";
    private boolean failed;

    /** Unsuccessful after an exception or any message above the info level. */
    public boolean isSuccess() {
        return !failed && infos.stream().allMatch(x -> x.getLevel() == ErrorLevel.Info);
    }

    public void setSuccess(boolean success) {
        this.failed = !success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addSuccessPkId(Object pk) {
        if (!successPkIds.contains(pk)) {
            successPkIds.add(pk);
        }
    }

    public void addErrorInfo(IOperateInfo info) {
        infos.add(info);
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }
}
