// Small working replacement of another app's class for this project: sets the actual start and
// completion times of an operation plan row.
package kd.bd.mpdm.common.manuftech.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeEntryStartOrCompletionTimeUtil {

    /** The row starts at begin unless it already has a start time. */
    public static void changeEntryStartOrCompletionTimeToStart(DynamicObject oprRow, Date begin) {
        if (oprRow.get("actualstarttime") == null) {
            oprRow.set("actualstarttime", begin);
        }
    }

    /** As to start, and the row completes at finish. */
    public static void changeEntryStartOrCompletionTimeToFinish(DynamicObject oprRow, Date begin, Date finish) {
        changeEntryStartOrCompletionTimeToStart(oprRow, begin);
        oprRow.set("actualcompletiontime", finish);
    }
}
