/*
 * After a conversion builds change bills, this trims each bill's process-sequence rows and fills
 * in accounting organisations. A first pass over the target bills removes proentryentity rows
 * whose processseq matches no oprparent in the same bill's oprentryentity. The same pass gathers
 * the org ids of the header and of every operation row. Those ids are mapped to accounting org ids
 * in one call, and the matching bos_org objects are loaded from cache. A second pass then writes
 * the header accountingorg and passes the operation rows to ManuftechCreateBillUtil, so it needs
 * both maps built after the first pass.
 */
package kd.mmc.sfc.opplugin.xmanuftech.botp;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.manuftech.ManuftechUtil;
import kd.bd.mpdm.common.manuftech.utils.ManuftechCreateBillUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * desc: 下推工序计划变更单后：
 * 1、xmanuftech.proentryentity 中工序序列(processseq)不在工序分录工序序列中的行去掉
 * 2、根据xmanuftech.org id赋值xmanuftech.accountingorg
 *    xmanuftech.oprentryentity.oprorg--->工序分录的核算组织
 * 
 */
public class ManFtechToXmanFtechOp extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        // Only entities of the target main type are handled, and both passes walk this same array.
        ExtendedDataEntity[] tgtEntities = targetExtDataEntitySet.FindByEntityKey(getTgtMainType().getName());
        // Ids are collected across all target bills so that the accounting-org lookup below runs
        // once for the whole batch.
        Set<Long> orgIds = new HashSet<>(16);
        for (int i = 0; i < tgtEntities.length; i++) {
            DynamicObject dataEntity = tgtEntities[i].getDataEntity();
            if (dataEntity.getDynamicObject("org") != null) {
                orgIds.add(dataEntity.getDynamicObject("org").getLong("id"));
            }
            DynamicObjectCollection oprEntryEntity = dataEntity.getDynamicObjectCollection("oprentryentity");
            orgIds.addAll(oprEntryEntity.stream().filter(x ->
                    x.getDynamicObject("oprorg") != null).map(x ->
                    x.getDynamicObject("oprorg").getLong("id")).collect(Collectors.toSet()));
            // These are the bill's own oprparent values; a proentryentity row is kept only if its
            // processseq string equals one of them.
            List<String> collect = oprEntryEntity.stream().map(x -> x.getString("oprparent")).collect(Collectors.toList());
            DynamicObjectCollection proEntryEntity = dataEntity.getDynamicObjectCollection("proentryentity");
            Iterator<DynamicObject> iterator = proEntryEntity.iterator();
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                if (!collect.contains(next.getString("processseq"))) {
                    // Removing through the iterator lets rows be dropped while the collection is
                    // being walked without a ConcurrentModificationException.
                    iterator.remove();
                }
            }
        }
        // Maps each manufacturing org id to its accounting org id; the values of this map then
        // serve as the id filter for loading bos_org objects.
        Map<Long, Object> data = ManuftechUtil.getAccountingOrgIdByMftOrgId(orgIds);
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id",
                new QFilter[]{new QFilter("id", "in", data.values())});

        for (int i = 0; i < tgtEntities.length; i++) {
            DynamicObject dataEntity = tgtEntities[i].getDataEntity();
            // Two lookups: data turns the header org id into an accounting org id, and orgMap
            // turns that id into the loaded org object.
            if (dataEntity.getDynamicObject("org") != null) {
                dataEntity.set("accountingorg", orgMap
                        .get(data.get(dataEntity.getDynamicObject("org").getLong("id"))));
            }
            // Operation rows get their accounting org from the same two maps, whether or not the
            // header org is set.
            ManuftechCreateBillUtil.setOprEntryAccountingOrgValue(dataEntity, data, orgMap);
        }
    }
}
