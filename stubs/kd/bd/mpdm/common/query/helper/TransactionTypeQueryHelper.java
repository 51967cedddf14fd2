// Small working replacement of another app's class for this project: reads production transaction
// types (entity bd_transactiontype, flags such as isbackflush) from the store.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TransactionTypeQueryHelper {

    /** The stored transaction type with that id, or null. */
    public static DynamicObject getDataCacheByID(Long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "bd_transactiontype");
    }
}
