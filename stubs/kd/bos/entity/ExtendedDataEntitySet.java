// Stand-in for the host platform's set of wrapped bills, grouped by entity name.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class ExtendedDataEntitySet {

    private final List<ExtendedDataEntity> entities = new ArrayList<>();

    public void add(ExtendedDataEntity entity) {
        entities.add(entity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return entities.stream().filter(x -> entityKey.equals(x.getDataEntity().getDataEntityType().getName()))
                .toArray(ExtendedDataEntity[]::new);
    }
}
