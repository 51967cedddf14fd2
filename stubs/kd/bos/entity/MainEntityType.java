// Stand-in for the host platform's entity metadata: the entity's name and what its metadata
// registers: operation plug-ins and validators per operation key, conversion plug-ins per target.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainEntityType {

    private final String name;
    private final Map<String, List<String>> plugIns = new HashMap<>();
    private final Map<String, List<String>> validators = new HashMap<>();
    private final Map<String, List<String>> convertPlugIns = new HashMap<>();

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void registerPlugIn(String operationKey, String className) {
        plugIns.computeIfAbsent(operationKey, k -> new ArrayList<>()).add(className);
    }

    public void registerValidator(String operationKey, String className) {
        validators.computeIfAbsent(operationKey, k -> new ArrayList<>()).add(className);
    }

    public void registerConvertPlugIn(String targetEntity, String className) {
        convertPlugIns.computeIfAbsent(targetEntity, k -> new ArrayList<>()).add(className);
    }

    public List<String> getPlugIns(String operationKey) {
        return plugIns.getOrDefault(operationKey, List.of());
    }

    public List<String> getValidators(String operationKey) {
        return validators.getOrDefault(operationKey, List.of());
    }

    public List<String> getConvertPlugIns(String targetEntity) {
        return convertPlugIns.getOrDefault(targetEntity, List.of());
    }

    /** Creates an instance of a registered class. */
    public static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
