// Stand-in for the host platform's conversion (push): one unsaved target bill per selected source
// bill with the same-named header fields but id, billno and billstatus, the selected rows of the named entry (all entries when no
// row is named) copied into the target entry of the same name, each row marked with its source, and
// the other entries copied whole without marks; then the conversion plug-ins registered on the
// source for the target run.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.DataStore;

public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        MainEntityType srcType = EntityMetadataCache.getDataEntityType(args.getSourceEntityNumber());
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber());
        ConvertOperationResult result = new ConvertOperationResult();
        Map<Object, List<ListSelectedRow>> byBill = new LinkedHashMap<>();
        args.getSelectedRows().forEach(x -> byBill.computeIfAbsent(x.getPrimaryKeyValue(), k -> new ArrayList<>()).add(x));
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        for (Map.Entry<Object, List<ListSelectedRow>> selected : byBill.entrySet()) {
            DynamicObject source = DataStore.get(srcType.getName(), selected.getKey());
            if (source == null) {
                result.setSuccess(false);
                result.setMessage("source bill " + selected.getKey() + " not found");
                return result;
            }
            DynamicObject target = new DynamicObject(tgtType);
            source.getValues().forEach((name, value) -> {
                if (value instanceof DynamicObjectCollection) {
                    copyRows(source, (DynamicObjectCollection) value, selected.getValue(), target.getDynamicObjectCollection(name));
                } else if (!"id".equals(name) && !"billno".equals(name) && !"billstatus".equals(name)) {
                    target.set(name, value);
                }
            });
            targets.add(new ExtendedDataEntity(target));
            result.getTargetDataEntities().add(target);
        }
        // Only afterConvert is raised on each plug-in in this stub, while the platform's
        // conversion also raises earlier events, such as afterCreateTarget and afterFieldMapping.
        for (String className : srcType.getConvertPlugIns(tgtType.getName())) {
            AbstractConvertPlugIn plugIn = MainEntityType.create(className);
            plugIn.initialize(tgtType);
            plugIn.afterConvert(new AfterConvertEventArgs(targets));
        }
        return result;
    }

    private static void copyRows(DynamicObject source, DynamicObjectCollection rows, List<ListSelectedRow> selected,
            DynamicObjectCollection targetRows) {
        boolean other = selected.stream().noneMatch(x -> x.getEntryEntityKey() == null || rows.getName().equals(x.getEntryEntityKey()));
        for (DynamicObject row : rows) {
            boolean wanted = other || selected.stream().anyMatch(x -> x.getEntryEntityKey() == null
                    || rows.getName().equals(x.getEntryEntityKey()) && row.getPkValue().equals(x.getEntryPrimaryKeyValue()));
            if (!wanted) {
                continue;
            }
            DynamicObject copy = targetRows.addNew();
            row.getValues().forEach((name, value) -> {
                if (!"id".equals(name)) {
                    copy.set(name, value);
                }
            });
            if (other) {
                continue;
            }
            copy.set("srcbillentity", source.getDataEntityType().getName());
            copy.set("srcbillid", source.getPkValue());
            copy.set("srcbillentryid", row.getPkValue());
        }
    }
}
