// Stand-in for the host platform's entry collection: a list of rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final String name;

    public DynamicObjectCollection(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Appends and returns a new empty row. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(new MainEntityType(name));
        add(row);
        return row;
    }

    DynamicObjectCollection copy() {
        DynamicObjectCollection copy = new DynamicObjectCollection(name);
        forEach(row -> copy.add(row.copy()));
        return copy;
    }
}
