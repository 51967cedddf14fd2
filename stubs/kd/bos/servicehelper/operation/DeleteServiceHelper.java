// Stand-in for the host platform's delete service, removing from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, "id", filters);
        for (DynamicObject bill : bills) {
            DataStore.remove(entityName, bill.getPkValue());
        }
        return bills.length;
    }
}
