package kd.mmc.sfc.common.manuftech.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mmc.sfc.opplugin.xmanuftech.bean.SortBean;

/**
 * Row order of maintenance plans.
 */
public class MroManuftechUtil {

    /**
     * Sorts the operation rows by sequence (oprparent) then operation number (oprno), both as
     * numbers (0 when not numeric), keeping the order of equal rows, and renumbers seq from 1.
     */
    public static void oprentryentitySort(DynamicObjectCollection rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        Map<SortBean, DynamicObject> rowByBean = new IdentityHashMap<>(rows.size());
        List<SortBean> beans = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Object id = row.getPkValue();
            SortBean bean = new SortBean(id == null ? null : ((Number) id).longValue(),
                    NumberUtils.toInt(row.getString("oprparent")), NumberUtils.toInt(row.getString("oprno")));
            beans.add(bean);
            rowByBean.put(bean, row);
        }
        // List.sort is stable.
        beans.sort(Comparator.comparingInt(SortBean::getOprparent).thenComparingInt(SortBean::getOprno));
        rows.clear();
        for (int i = 0; i < beans.size(); i++) {
            SortBean bean = beans.get(i);
            bean.setSeq(i + 1);
            DynamicObject row = rowByBean.get(bean);
            row.set("seq", bean.getSeq());
            rows.add(row);
        }
    }

    /**
     * Sorts the group rows by their process group's number (rows without one last), keeping the
     * order of equal rows, and renumbers seq from 1.
     */
    public static void groentryentitySort(DynamicObjectCollection rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        List<DynamicObject> sorted = new ArrayList<>(rows);
        sorted.sort(Comparator.comparing((DynamicObject row) -> row.getString("groprocessgroup.number"),
                Comparator.nullsLast(Comparator.naturalOrder())));
        rows.clear();
        for (int i = 0; i < sorted.size(); i++) {
            DynamicObject row = sorted.get(i);
            row.set("seq", i + 1);
            rows.add(row);
        }
    }
}
