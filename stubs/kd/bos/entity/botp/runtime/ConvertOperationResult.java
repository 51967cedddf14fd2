// Stand-in for the host platform's push result: success, message and the unsaved target bills.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ConvertOperationResult {

    private final List<DynamicObject> targetDataEntities = new ArrayList<>();
    private boolean success = true;
    private String message = "";

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<DynamicObject> getTargetDataEntities() {
        return targetDataEntities;
    }
}
