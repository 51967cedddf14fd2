// Small working replacement of another app's class for this project: reads work centers (entity
// bd_workcenter, with its activity entry activityentity: activity, isbasicqtyrequired).
package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WorkcenterQueryHelper {

    /** The stored work centers among the ids, by pk. */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> ids) {
        return BusinessDataServiceHelper.loadFromCache(ids.toArray(), "bd_workcenter");
    }
}
