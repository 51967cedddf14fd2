/*
 * Runs the push from operation plan to change bill in xm-push.json and inspects the targets array
 * of the result directly, without reading DataStore. The first target keeps only sequence 0 and
 * gets accounting org 20 on its head. Its two rows get 20 and 21. The second target, from org 12,
 * gets no accounting org on its head or its first row.
 */
package kd.mmc.sfc.opplugin.xmanuftech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import example.Scenarios;

/** The push from plan to change bill keeps the used sequences and sets accounting orgs. */
class ManFtechToXmanFtechOpTest {

    @Test
    void pushKeepsSequencesOfSelectedRowsAndSetsAccountingOrgs() {
        JSONObject result = Scenarios.run("xm-push.json");
        assertTrue(result.getBooleanValue("success"));
        JSONArray targets = result.getJSONArray("targets");
        JSONObject first = targets.getJSONObject(0);
        // proentryentity is compared as JSON text, so the key set and the string "0" must match
        // exactly.
        assertEquals("[{\"processseq\":\"0\"}]", first.getString("proentryentity"));
        assertEquals(20L, first.getJSONObject("accountingorg").getLongValue("id"));
        JSONArray rows = first.getJSONArray("oprentryentity");
        assertEquals(2, rows.size());
        assertEquals(20L, rows.getJSONObject(0).getJSONObject("accountingorg").getLongValue("id"));
        assertEquals(21L, rows.getJSONObject(1).getJSONObject("accountingorg").getLongValue("id"));
        // Org 12 has no accounting org.
        JSONObject second = targets.getJSONObject(1);
        assertNull(second.get("accountingorg"));
        assertNull(second.getJSONArray("oprentryentity").getJSONObject(0).get("accountingorg"));
    }
}
