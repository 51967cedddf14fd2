// Small working replacement of another app's class for this project: reads production transaction
// types (entity bd_transactiontype, flags such as isbackflush) from the store.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TransactionTypeQueryHelper {

    public static final String ENTITY = "bd_transactiontype";

    /** The stored transaction type with that id, or null. */
    public static DynamicObject getDataCacheByID(Long id) {
        if (id == null || id == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY);
    }
}
