// Small working replacement of another app's class for this project: the inventory app's automatic
// back-flush, which issues the components of production order entries (im_mdc_mftproorder).
package kd.scmc.im.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MdcCheckMftorderService {

    public static final String TARGET_ENTITY = "im_mdc_mftproorder";
    public static final String STOCK_ENTITY = "pom_mftstock";

    /**
     * One audited issue bill per source bill (requests grouped by "id"), one billentry row per
     * request row. Returns source bill id to "" when issued, or to an error text when an order
     * entry of its requests has no stored component list (pom_mftstock); such a bill issues
     * nothing. The flag is not used by this replacement.
     */
    public Map<Long, String> batchAutoBackFlush(List<Map<String, Object>> requests, boolean flag) {
        Map<Long, String> result = new LinkedHashMap<>(16);
        if (requests == null || requests.isEmpty()) {
            return result;
        }
        Map<Long, List<Map<String, Object>>> byBill = new LinkedHashMap<>(16);
        Set<Long> orderEntryIds = new HashSet<>(16);
        for (Map<String, Object> request : requests) {
            Long billId = toLong(request.get("id"));
            if (billId == null) {
                continue;
            }
            byBill.computeIfAbsent(billId, k -> new ArrayList<>()).add(request);
            for (Map<String, Object> row : rows(request)) {
                Long orderEntryId = toLong(row.get("orderentryid"));
                if (orderEntryId != null) {
                    orderEntryIds.add(orderEntryId);
                }
            }
        }
        Set<Long> stocked = new HashSet<>(16);
        if (!orderEntryIds.isEmpty()) {
            DynamicObject[] stocks = BusinessDataServiceHelper.load(STOCK_ENTITY, "id,orderentryid",
                    new QFilter[]{new QFilter("orderentryid", "in", orderEntryIds)});
            for (DynamicObject stock : stocks) {
                DynamicObject orderEntry = stock.getDynamicObject("orderentryid");
                if (orderEntry != null) {
                    stocked.add(orderEntry.getLong("id"));
                }
            }
        }
        List<DynamicObject> issues = new ArrayList<>(byBill.size());
        for (Map.Entry<Long, List<Map<String, Object>>> entry : byBill.entrySet()) {
            String error = check(entry.getValue(), stocked);
            if (error != null) {
                result.put(entry.getKey(), error);
                continue;
            }
            issues.add(buildIssue(entry.getKey(), entry.getValue()));
            result.put(entry.getKey(), "");
        }
        if (!issues.isEmpty()) {
            SaveServiceHelper.save(issues.toArray(new DynamicObject[0]));
        }
        return result;
    }

    private String check(List<Map<String, Object>> requests, Set<Long> stocked) {
        List<String> errors = new ArrayList<>();
        for (Map<String, Object> request : requests) {
            for (Map<String, Object> row : rows(request)) {
                Long orderEntryId = toLong(row.get("orderentryid"));
                if (orderEntryId == null || !stocked.contains(orderEntryId)) {
                    errors.add(String.format("单据%1$s工序%2$s：生产工单分录%3$s没有组件清单，不能自动倒冲。",
                            request.get("billno"), request.get("oprno"), orderEntryId));
                }
            }
        }
        return errors.isEmpty() ? null : String.join(";", errors);
    }

    private DynamicObject buildIssue(Long billId, List<Map<String, Object>> requests) {
        DynamicObject issue = new DynamicObject(EntityMetadataCache.getDataEntityType(TARGET_ENTITY));
        Map<String, Object> first = requests.get(0);
        issue.set("billno", "BF-" + (first.get("billno") == null ? billId : first.get("billno")));
        issue.set("billstatus", "C");
        Date bizTime = null;
        DynamicObjectCollection entries = issue.getDynamicObjectCollection("billentry");
        for (Map<String, Object> request : requests) {
            Date rowTime = request.get("biztime") instanceof Date ? (Date) request.get("biztime") : null;
            if (rowTime != null && (bizTime == null || rowTime.before(bizTime))) {
                bizTime = rowTime;
            }
            for (Map<String, Object> row : rows(request)) {
                DynamicObject entry = entries.addNew();
                entry.set("seq", entries.size());
                entry.set("srcbillentity", request.get("billentity"));
                entry.set("srcbillid", billId);
                entry.set("srcbillentryid", toLong(row.get("entryid")));
                entry.set("qty", toDecimal(row.get("baseqty")));
                entry.set("biztime", rowTime);
            }
        }
        issue.set("biztime", bizTime == null ? new Date() : bizTime);
        return issue;
    }

    /** The request's entry rows: "billentry" maps entry id text to one row's values. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Map<String, Object> request) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Object billEntry = request.get("billentry");
        if (billEntry instanceof Map) {
            for (Object row : ((Map<?, ?>) billEntry).values()) {
                if (row instanceof Map) {
                    rows.add((Map<String, Object>) row);
                }
            }
        }
        return rows;
    }

    private static Long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        return new BigDecimal(value.toString().trim()).longValue();
    }

    private static BigDecimal toDecimal(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }
}
