// Small working replacement of another app's class for this project: reads process routes (entity
// pdm_route, with its operation entry processentry: headunit, ...).
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MsProcessRouteQueryHelper {

    /** The stored process routes among the ids, by pk. */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> ids) {
        return BusinessDataServiceHelper.loadFromCache(ids.toArray(), "pdm_route");
    }
}
