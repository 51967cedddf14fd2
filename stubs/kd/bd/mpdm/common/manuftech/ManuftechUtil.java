// Small working replacement of another app's class for this project: organisation lookups and the
// plan fields an operation must load.
package kd.bd.mpdm.common.manuftech;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ManuftechUtil {

    /** Plan header and row fields read or written by the maintenance plan operation. */
    private static final List<String> PLAN_FIELDS = Arrays.asList(
            "billno", "billstatus", "org", "project", "mftentryseq", "transactiontype", "material",
            "baseunit", "qty", "planstarttime", "planfinishtime",
            "oprentryentity", "oprentryentity.seq", "oprparent", "oprno", "oprstatus", "oprsourcetype",
            "oprinvalid", "oprcancel", "machiningtype", "oprorg", "oprworkcenter", "headunit", "oprunit",
            "headqty", "operationqty", "oprplanbegintime", "oprplanfinishtime", "actualstarttime",
            "actualcompletiontime", "oprtotalsplitqty",
            "groentryentity");

    /**
     * Accounting org of each manufacturing org: the stored bos_org's accountingorg reference, by
     * pk. Orgs that are not stored or have no accounting org are left out.
     */
    public static Map<Long, Object> getAccountingOrgIdByMftOrgId(Set<Long> orgIds) {
        Map<Long, Object> result = new HashMap<>(16);
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id,accountingorg",
                new QFilter[]{new QFilter("id", "in", orgIds)});
        for (DynamicObject org : orgs) {
            DynamicObject accountingOrg = org.getDynamicObject("accountingorg");
            if (accountingOrg != null && accountingOrg.getPkValue() != null) {
                result.put(org.getLong("id"), accountingOrg.getPkValue());
            }
        }
        return result;
    }

    /** Adds the plan fields the maintenance plan operation reads to the fields to load. */
    public static void setEntityColumn(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        for (String field : PLAN_FIELDS) {
            if (!fieldKeys.contains(field)) {
                fieldKeys.add(field);
            }
        }
    }
}
