// Stand-in for the host platform's push tracker: whether a stored bill has a row pushed from the
// given source row.
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BFTrackerServiceHelper {

    public static boolean isPush(String entityNumber, String entryKey, Long billId, Long entryId) {
        for (String entity : DataStore.entityNames()) {
            for (DynamicObject bill : DataStore.all(entity)) {
                for (Object value : bill.getValues().values()) {
                    if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).stream()
                            .anyMatch(row -> entityNumber.equals(row.getString("srcbillentity"))
                                    && QFilter.same(row.get("srcbillid"), billId)
                                    && QFilter.same(row.get("srcbillentryid"), entryId))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
