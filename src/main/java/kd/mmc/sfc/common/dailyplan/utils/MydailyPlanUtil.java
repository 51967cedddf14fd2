package kd.mmc.sfc.common.dailyplan.utils;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Keeps daily plans (sfc_dailyplan) in step with their plan rows.
 */
public class MydailyPlanUtil {

    /**
     * The daily plan rows (oprentryentity) made from these plan rows (srcbillentryid) take
     * oprstatus = status; the daily plans that changed are saved.
     */
    public static void syncDailyPlan(String status, Set<Long> oprEntryIds) {
        QFilter filter = new QFilter("oprentryentity.srcbillentryid", "in", oprEntryIds);
        DynamicObject[] dailyPlans = BusinessDataServiceHelper.load("sfc_dailyplan",
                "id,oprentryentity.srcbillentryid,oprentryentity.oprstatus", new QFilter[]{filter});
        for (DynamicObject dailyPlan : dailyPlans) {
            for (DynamicObject row : dailyPlan.getDynamicObjectCollection("oprentryentity")) {
                if (oprEntryIds.contains(row.getLong("srcbillentryid"))) {
                    row.set("oprstatus", status);
                }
            }
        }
        SaveServiceHelper.save(dailyPlans);
    }
}
