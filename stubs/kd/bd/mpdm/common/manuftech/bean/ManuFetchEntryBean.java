// Small working replacement of another app's class for this project: the reported begin and finish
// time of one operation plan row.
package kd.bd.mpdm.common.manuftech.bean;

import java.util.Date;

public class ManuFetchEntryBean {

    private Long oprEntry;
    private Date min;
    private Date max;

    public Long getOprEntry() {
        return oprEntry;
    }

    public void setOprEntry(Long oprEntry) {
        this.oprEntry = oprEntry;
    }

    public Date getMin() {
        return min;
    }

    public void setMin(Date min) {
        this.min = min;
    }

    public Date getMax() {
        return max;
    }

    public void setMax(Date max) {
        this.max = max;
    }
}
