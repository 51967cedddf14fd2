package kd.mmc.sfc.common.manuftech.utils;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mmc.sfc.opplugin.xmanuftech.bean.SortBean;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Row order of maintenance plans.
 */
public class MroManuftechUtil {

    /**
     * Sorts the operation rows by sequence (oprparent) then operation number (oprno), both as
     * numbers (0 when not numeric), keeping the order of equal rows, and renumbers seq from 1.
     */
    public static void oprentryentitySort(DynamicObjectCollection rows) {
        List<SortBean> beans = rows.stream().map(row -> new SortBean((Long) row.getPkValue(),
                NumberUtils.toInt(row.getString("oprparent")), NumberUtils.toInt(row.getString("oprno"))))
                .sorted(Comparator.comparingInt(SortBean::getOprparent).thenComparingInt(SortBean::getOprno))
                .collect(Collectors.toList());
        Map<Long, DynamicObject> rowById = rows.stream().collect(Collectors.toMap(row -> (Long) row.getPkValue(), row -> row));
        rows.clear();
        for (int i = 0; i < beans.size(); i++) {
            beans.get(i).setSeq(i + 1);
            DynamicObject row = rowById.get(beans.get(i).getId());
            row.set("seq", beans.get(i).getSeq());
            rows.add(row);
        }
    }

    /**
     * Sorts the group rows by their process group's number (rows without one last), keeping the
     * order of equal rows, and renumbers seq from 1.
     */
    public static void groentryentitySort(DynamicObjectCollection rows) {
        sort(rows, Comparator.comparing((DynamicObject row) -> row.getString("groprocessgroup.number"),
                Comparator.nullsLast(Comparator.naturalOrder())));
    }

    // List.sort is stable.
    private static void sort(DynamicObjectCollection rows, Comparator<DynamicObject> order) {
        rows.sort(order);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }
}
