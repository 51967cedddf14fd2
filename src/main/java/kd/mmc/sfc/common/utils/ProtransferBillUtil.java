package kd.mmc.sfc.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Helpers of the transfer bill (sfc_protransferbill) operations.
 */
public class ProtransferBillUtil {

    /**
     * Loads the plans (sfc_manftech) with these ids, keyed by pk. The objects are fresh loads,
     * so the caller may change and save them. Ids that match no stored plan are absent.
     */
    public static Map<Object, DynamicObject> getManftechs(Set<Object> ids) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>(16);
        DynamicObject[] plans = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("sfc_manftech"));
        for (DynamicObject plan : plans) {
            result.put(plan.getPkValue(), plan);
        }
        return result;
    }
}
