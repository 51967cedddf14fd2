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
     * Whether operations of a process group may still be dispatched: an error text when the group's
     * row in groentryentity is finished, cancelled or retained, otherwise an empty text (also when
     * the group has no row).
     */
    public static String checkGroupStatus(DynamicObjectCollection groEntryCol, String processGroupId) {
        if (groEntryCol == null || processGroupId == null) {
            return "";
        }
        for (DynamicObject groRow : groEntryCol) {
            DynamicObject group = groRow.getDynamicObject("groprocessgroup");
            if (group == null || !processGroupId.equals(String.valueOf(group.getPkValue()))) {
                continue;
            }
            if (CLOSED_GROUP_STATUS.contains(groRow.getString("grogroupstatus"))) {
                String name = group.getString("number");
                if (name == null || name.isEmpty()) {
                    name = group.getString("name");
                }
                if (name == null || name.isEmpty()) {
                    name = processGroupId;
                }
                return String.format("工序组[%1$s]状态为[完工][取消][保留]，不允许工序派工。", name);
            }
        }
        return "";
    }
}
