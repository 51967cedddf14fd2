package kd.mmc.sfc.common.manuftech.utils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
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
     * The selected entry ids as Long from the option's JSON array text ("[1,2]"); null for null
     * or empty text.
     */
    public static List<Object> getManftechEntryID(String json) {
        List<Long> ids = JSON.parseArray(json, Long.class);
        return ids == null ? null : new ArrayList<>(ids);
    }

    /**
     * The pks of those bills (all of one entity) that are still stored.
     */
    public static Set<Object> getExistsIDSet(ExtendedDataEntity[] dataEntities) {
        Set<Object> pks = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            pks.add(dataEntity.getDataEntity().getPkValue());
        }
        Set<Object> result = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("CheckUtil.getExistsIDSet",
                getDynamicObjectTypeName(dataEntities[0].getDataEntity()), "id", new QFilter[]{new QFilter("id", "in", pks)}, "")) {
            dataSet.forEach(row -> result.add(row.getLong("id")));
        }
        return result;
    }

    /**
     * The entity name of the bill.
     */
    public static String getDynamicObjectTypeName(DynamicObject bill) {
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
