package kd.mmc.sfc.common.manuftech.utils;

import java.util.Date;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Status changes of the selected operation rows and process group rows of plans, saved at once.
 */
public class ChangeTechnicsBillEntryStatus {

    /**
     * On the selected oprentryentity rows: for *_cancel / *_uncancel the cancelled flag
     * (oprinvalid) = cancel; for *_abnormal / *_normal abnormalstatus = "B" / "A"; otherwise
     * oprstatus = status, on maintenance plans with the actual times (see setTimes). Every changed row takes
     * oprmodifier and oprmodifytime. Then the bills are saved.
     */
    public static void changeEntryStatus2(String status, boolean cancel, String operateKey, Set<Long> entryIds,
            DynamicObject[] bills) {
        DynamicObject user = currentUser();
        Date now = new Date();
        for (DynamicObject bill : bills) {
            boolean maintenance = "sfc_mromanftech".equals(CheckUtil.getDynamicObjectTypeName(bill));
            for (DynamicObject row : bill.getDynamicObjectCollection("oprentryentity")) {
                if (!entryIds.contains(row.getPkValue())) {
                    continue;
                }
                if (operateKey.endsWith("_cancel") || operateKey.endsWith("_uncancel")) {
                    // 作废/反作废
                    row.set("oprinvalid", cancel);
                } else if (operateKey.endsWith("_abnormal")) {
                    // 标记异常
                    row.set("abnormalstatus", "B");
                } else if (operateKey.endsWith("_normal")) {
                    // 标记正常
                    row.set("abnormalstatus", "A");
                } else {
                    row.set("oprstatus", status);
                    if (maintenance) {
                        setTimes(row, status, isReverse(operateKey), now);
                    }
                }
                row.set("oprmodifier", user);
                row.set("oprmodifytime", now);
            }
        }
        SaveServiceHelper.save(bills);
    }

    /**
     * The selected groentryentity rows (their pks) take grogroupstatus = status, gromodifier and
     * gromodifytime. Then the bills are saved.
     */
    public static void changeGroupEntryStatus(String status, Set<Long> groupRowIds, DynamicObject[] bills) {
        DynamicObject user = currentUser();
        Date now = new Date();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("groentryentity")) {
                if (!groupRowIds.contains(row.getPkValue())) {
                    continue;
                }
                row.set("grogroupstatus", status);
                row.set("gromodifier", user);
                row.set("gromodifytime", now);
            }
        }
        SaveServiceHelper.save(bills);
    }

    /**
     * Actual times of a maintenance plan row (opractualbegintime / opractualendtime). Forward:
     * started (E) sets the start time, finished (F, H) the start and the end time, each only when
     * unset. Reverse (un* keys): back to started clears the end time, back to A-D clears both.
     */
    private static void setTimes(DynamicObject row, String status, boolean reverse, Date now) {
        if (reverse) {
            if ("E".equals(status)) {
                row.set("opractualendtime", null);
            } else if ("A".equals(status) || "B".equals(status) || "C".equals(status) || "D".equals(status)) {
                row.set("opractualbegintime", null);
                row.set("opractualendtime", null);
            }
            return;
        }
        if (("E".equals(status) || "F".equals(status) || "H".equals(status)) && row.get("opractualbegintime") == null) {
            row.set("opractualbegintime", now);
        }
        if (("F".equals(status) || "H".equals(status)) && row.get("opractualendtime") == null) {
            row.set("opractualendtime", now);
        }
    }

    // row_unstart, donothing_unplan, ...: the part after the last '_' starts with "un".
    private static boolean isReverse(String operateKey) {
        return operateKey.substring(operateKey.lastIndexOf('_') + 1).startsWith("un");
    }

    private static DynamicObject currentUser() {
        return BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(), "bos_user");
    }
}
