// Small working replacement of another app's class for this project: finds process reports that
// cite operation plan rows.
package kd.bd.mpdm.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ReportUtil {

    /**
     * Report rows (sumentry) of the stored bills of the entity whose oprentryid is one of the
     * given plan row ids: report row id to the cited plan row id as text.
     */
    public static Map<Long, String> getProcessReportByOprEntryId(Set<String> oprEntryIds, String entity) {
        Map<Long, String> result = new HashMap<>(16);
        for (DynamicObject report : BusinessDataServiceHelper.load(entity, "id,sumentry.id,sumentry.oprentryid",
                new QFilter[]{new QFilter("sumentry.oprentryid", "in", oprEntryIds)})) {
            for (DynamicObject row : report.getDynamicObjectCollection("sumentry")) {
                String oprEntryId = row.getString("oprentryid");
                if (oprEntryIds.contains(oprEntryId)) {
                    result.put(row.getLong("id"), oprEntryId);
                }
            }
        }
        return result;
    }
}
