package example;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Runs scenario files of src/test/resources/scenarios through the example's host. */
public final class Scenarios {

    private Scenarios() {
    }

    /** A file of src/test/resources/scenarios, or a path from the project root when it holds a '/'. */
    public static JSONObject read(String name) {
        try {
            return JSON.parseObject(Files.readString(name.contains("/") ? Path.of(name) : Path.of("src/test/resources/scenarios", name)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Loads the scenario and runs its call; returns the call's result. */
    public static JSONObject run(JSONObject scenario) {
        ScenarioRunner.load(scenario);
        return ScenarioRunner.run(scenario.getJSONObject("call"));
    }

    public static JSONObject run(String name) {
        return run(read(name));
    }

    /** The error messages of an operation result. */
    public static List<String> messages(JSONObject result) {
        return result.getJSONArray("errors").stream().map(x -> ((JSONObject) x).getString("message"))
                .collect(Collectors.toList());
    }
}
