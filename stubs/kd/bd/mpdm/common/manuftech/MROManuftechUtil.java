// Small working replacement of another app's class for this project: process-group checks of a
// maintenance operation plan.
package kd.bd.mpdm.common.manuftech;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MROManuftechUtil {

    /** Group statuses that close a process group: finished, cancelled, retained. */
    private static final Set<String> CLOSED_GROUP_STATUS = new HashSet<>(Arrays.asList("C", "D", "E"));

    /**
     * Whether operations of a process group may still be dispatched: an error text naming the
     * group's number when its row in groentryentity is finished, cancelled or retained, otherwise
     * an empty text (also when the group has no row).
     */
    public static String checkGroupStatus(DynamicObjectCollection groEntryCol, String processGroupId) {
        for (DynamicObject groRow : groEntryCol) {
            if (processGroupId.equals(groRow.getString("groprocessgroup"))
                    && CLOSED_GROUP_STATUS.contains(groRow.getString("grogroupstatus"))) {
                return String.format("工序组[%1$s]状态为[完工][取消][保留]，不允许工序派工。",
                        groRow.getString("groprocessgroup.number"));
            }
        }
        return "";
    }
}
