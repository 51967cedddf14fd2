package kd.mmc.sfc.common.manuftech.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Shared checks of the row operations: the selected rows and whether the bills are still stored.
 */
public class CheckUtil {

    /**
     * The selected entry ids as Long from the option's JSON array text ("[1,2]", also ["1","2"]);
     * null for null, an empty list for blank text.
     */
    public static List<Object> getManftechEntryID(String json) {
        if (json == null) {
            return null;
        }
        List<Object> result = new ArrayList<>();
        String text = json.trim();
        if (text.isEmpty()) {
            return result;
        }
        // A bare id or comma list is taken as an array too.
        JSONArray array = text.startsWith("[") ? JSON.parseArray(text) : JSON.parseArray("[" + text + "]");
        for (Object value : array) {
            if (value == null || value.toString().trim().isEmpty()) {
                continue;
            }
            result.add(value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim()));
        }
        return result;
    }

    /**
     * The pks of those bills that are still stored.
     */
    public static Set<Object> getExistsIDSet(ExtendedDataEntity[] dataEntities) {
        Set<Object> result = new HashSet<>(16);
        if (dataEntities == null) {
            return result;
        }
        // Pks grouped by entity, one query per entity.
        Map<String, Set<Object>> pksByEntity = new LinkedHashMap<>(4);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String entity = getDynamicObjectTypeName(bill);
            if (entity != null && bill.getPkValue() != null) {
                pksByEntity.computeIfAbsent(entity, k -> new HashSet<>(16)).add(bill.getPkValue());
            }
        }
        for (Map.Entry<String, Set<Object>> entry : pksByEntity.entrySet()) {
            QFilter filter = new QFilter("id", "in", entry.getValue());
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("CheckUtil.getExistsIDSet", entry.getKey(), "id",
                    new QFilter[]{filter}, "")) {
                for (Row row : dataSet) {
                    result.add(row.getLong("id"));
                }
            }
        }
        return result;
    }

    /**
     * The entity name of the bill; null for a bill without one.
     */
    public static String getDynamicObjectTypeName(DynamicObject bill) {
        if (bill == null || bill.getDataEntityType() == null) {
            return null;
        }
        return bill.getDataEntityType().getName();
    }

    /**
     * True when the bill is still stored; otherwise false, with a message added to errors.
     */
    public static boolean isDataChange(List<String> errors, boolean exists) {
        if (exists) {
            return true;
        }
        errors.add(ResManager.loadKDString("数据已被删除或不存在，请刷新后再操作。", "CheckUtil_0", "mmc-sfc-common"));
        return false;
    }
}
