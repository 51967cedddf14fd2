// Small working replacement of another app's class for this project: the inventory app's automatic
// back-flush, which issues the components of production order entries (im_mdc_mftproorder).
package kd.scmc.im.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MdcCheckMftorderService {

    /**
     * One audited issue bill per source bill (requests grouped by "id"), one billentry row per
     * request row. Returns source bill id to "" when issued, or to an error text when an order
     * entry of its requests has no stored component list (pom_mftstock); such a bill issues
     * nothing. The flag is not used by this replacement.
     */
    public Map<Long, String> batchAutoBackFlush(List<Map<String, Object>> requests, boolean flag) {
        Map<Long, List<Map<String, Object>>> byBill = new LinkedHashMap<>(16);
        for (Map<String, Object> request : requests) {
            byBill.computeIfAbsent((Long) request.get("id"), k -> new ArrayList<>()).add(request);
        }
        Map<Long, String> result = new LinkedHashMap<>(16);
        List<DynamicObject> issues = new ArrayList<>(byBill.size());
        byBill.forEach((billId, billRequests) -> {
            String error = check(billRequests);
            if (error.isEmpty()) {
                issues.add(buildIssue(billId, billRequests));
            }
            result.put(billId, error);
        });
        SaveServiceHelper.save(issues.toArray(new DynamicObject[0]));
        return result;
    }

    private static String check(List<Map<String, Object>> requests) {
        List<String> errors = new ArrayList<>();
        for (Map<String, Object> request : requests) {
            for (Map<String, Object> row : rows(request)) {
                Object orderEntryId = row.get("orderentryid");
                if (BusinessDataServiceHelper.load("pom_mftstock", "id",
                        new QFilter[]{new QFilter("orderentryid", "=", orderEntryId)}).length == 0) {
                    errors.add(String.format("单据%1$s工序%2$s：生产工单分录%3$s没有组件清单，不能自动倒冲。",
                            request.get("billno"), request.get("oprno"), orderEntryId));
                }
            }
        }
        return String.join(";", errors);
    }

    private static DynamicObject buildIssue(Long billId, List<Map<String, Object>> requests) {
        DynamicObject issue = new DynamicObject(EntityMetadataCache.getDataEntityType("im_mdc_mftproorder"));
        issue.set("billno", "BF-" + requests.get(0).get("billno"));
        issue.set("billstatus", "C");
        Date bizTime = null;
        DynamicObjectCollection entries = issue.getDynamicObjectCollection("billentry");
        for (Map<String, Object> request : requests) {
            Date rowTime = (Date) request.get("biztime");
            if (rowTime != null && (bizTime == null || rowTime.before(bizTime))) {
                bizTime = rowTime;
            }
            for (Map<String, Object> row : rows(request)) {
                DynamicObject entry = entries.addNew();
                entry.set("seq", entries.size());
                entry.set("srcbillentity", request.get("billentity"));
                entry.set("srcbillid", billId);
                entry.set("srcbillentryid", row.get("entryid"));
                entry.set("qty", row.get("baseqty"));
                entry.set("biztime", rowTime);
            }
        }
        issue.set("biztime", bizTime == null ? new Date() : bizTime);
        return issue;
    }

    /** The request's entry rows: "billentry" maps entry id text to one row's values. */
    @SuppressWarnings("unchecked")
    private static Collection<Map<String, Object>> rows(Map<String, Object> request) {
        return ((Map<String, Map<String, Object>>) request.get("billentry")).values();
    }
}
