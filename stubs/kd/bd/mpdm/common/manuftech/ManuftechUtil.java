// Small working replacement of another app's class for this project: organisation lookups and the
// plan fields an operation must load.
package kd.bd.mpdm.common.manuftech;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ManuftechUtil {

    /**
     * Accounting org of each manufacturing org: the stored bos_org's accountingorg pk, by org pk.
     * Orgs that are not stored or have no accounting org are left out.
     */
    public static Map<Long, Object> getAccountingOrgIdByMftOrgId(Set<Long> orgIds) {
        Map<Long, Object> result = new HashMap<>(16);
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id,accountingorg",
                new QFilter[]{new QFilter("id", "in", orgIds)})) {
            if (org.get("accountingorg") != null) {
                result.put(org.getLong("id"), org.getDynamicObject("accountingorg").getPkValue());
            }
        }
        return result;
    }

    /** Adds the plan fields the maintenance plan operation reads or writes to the fields to load. */
    public static void setEntityColumn(PreparePropertysEventArgs e) {
        Collections.addAll(e.getFieldKeys(),
                "billno", "billstatus", "org", "project", "mftentryseq", "transactiontype", "material",
                "baseunit", "qty", "planstarttime", "planfinishtime",
                "oprentryentity", "oprentryentity.seq", "oprparent", "oprno", "oprstatus", "oprsourcetype",
                "oprinvalid", "oprcancel", "machiningtype", "oprorg", "oprworkcenter", "headunit", "oprunit",
                "headqty", "operationqty", "oprplanbegintime", "oprplanfinishtime", "actualstarttime",
                "actualcompletiontime", "oprtotalsplitqty",
                "groentryentity");
    }
}
