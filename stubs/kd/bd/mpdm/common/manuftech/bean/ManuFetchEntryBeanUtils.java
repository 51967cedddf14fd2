// Small working replacement of another app's class for this project: builds the reported time span
// of an operation plan row from a process report's sub-rows.
package kd.bd.mpdm.common.manuftech.bean;

import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;

public class ManuFetchEntryBeanUtils {

    /**
     * Begin is the earliest sub-row's repactualbegintime, finish the latest sub-row's
     * repactualfinishtime; the report date stands in for either when absent.
     */
    public static ManuFetchEntryBean buildBean(Long oprEntryId, Optional<DynamicObject> min,
            Optional<DynamicObject> max, Date reportDate) {
        ManuFetchEntryBean bean = new ManuFetchEntryBean();
        bean.setOprEntry(oprEntryId);
        bean.setMin(min.map(x -> x.getDate("repactualbegintime")).orElse(reportDate));
        bean.setMax(max.map(x -> x.getDate("repactualfinishtime")).orElse(reportDate));
        return bean;
    }
}
