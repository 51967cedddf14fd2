// Stand-in for the host platform's operation pipeline: loads the bills, runs the plug-ins and
// validators that the entity's metadata registers for the operation key, applies the key's effect
// on the store and reports errors and success pks.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Loads the bills for the given pks, creates the operation's plug-ins, and passes them the
 * validator list that the metadata seeded. It then runs every validator over the bills and drops
 * each bill that an error names. The remaining bills go through the plug-in events in a fixed
 * order: before, begin, the store effect, end and after. Any bill still unnamed by an error is
 * then recorded as a success pk. A KDException from any step marks the result failed and clears
 * the success pks.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        OperationResult result = new OperationResult();
        DynamicObject[] bills = BusinessDataServiceHelper.load(pks, type);
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        type.getValidators(operationKey).forEach(x -> validatorArgs.addValidator(MainEntityType.create(x)));
        try {
            for (String className : type.getPlugIns(operationKey)) {
                AbstractOperationServicePlugIn plugIn = MainEntityType.create(className);
                plugIn.initialize(type, option, result);
                plugIns.add(plugIn);
            }
            PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
            plugIns.forEach(x -> x.onPreparePropertys(prepareArgs));
            plugIns.forEach(x -> x.onAddValidators(validatorArgs));

            ExtendedDataEntity[] extended = Arrays.stream(bills).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
            for (AbstractValidator validator : validatorArgs.getValidators()) {
                validator.initialize(extended, option, operationKey, entityNumber);
                validator.validate();
                validator.getErrors().forEach(result::addErrorInfo);
            }
            // Bills with errors drop out of the operation.
            Set<Object> failed = errorPks(result);
            DynamicObject[] valid = Arrays.stream(bills).filter(x -> !failed.contains(x.getPkValue())).toArray(DynamicObject[]::new);
            if (valid.length == 0) {
                return result;
            }
            BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operationKey, valid);
            plugIns.forEach(x -> x.beforeExecuteOperationTransaction(beforeArgs));
            BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operationKey, beforeArgs.getDataEntities());
            plugIns.forEach(x -> x.beginOperationTransaction(beginArgs));
            valid = beginArgs.getDataEntities();
            applyEffect(operationKey, entityNumber, valid);
            EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(operationKey, valid);
            plugIns.forEach(x -> x.endOperationTransaction(endArgs));
            AfterOperationArgs afterArgs = new AfterOperationArgs(operationKey, valid);
            plugIns.forEach(x -> x.afterExecuteOperationTransaction(afterArgs));
            // Bills that no error info names succeed; pks a plug-in added stay.
            Set<Object> named = errorPks(result);
            Arrays.stream(valid).filter(x -> !named.contains(x.getPkValue())).forEach(x -> result.addSuccessPkId(x.getPkValue()));
        } catch (KDException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            result.getSuccessPkIds().clear();
        }
        return result;
    }

    private static Set<Object> errorPks(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(x -> x.getPkValue()).collect(Collectors.toSet());
    }

    /** submit, audit and unaudit set the bill status, delete removes, every other key saves. */
    private static void applyEffect(String operationKey, String entityNumber, DynamicObject[] bills) {
        String status = "submit".equals(operationKey) ? "B" : "audit".equals(operationKey) ? "C"
                : "unaudit".equals(operationKey) ? "A" : null;
        for (DynamicObject bill : bills) {
            if ("delete".equals(operationKey)) {
                DataStore.remove(entityNumber, bill.getPkValue());
                continue;
            }
            if (status != null) {
                bill.set("billstatus", status);
            }
            DataStore.save(bill);
        }
    }
}
