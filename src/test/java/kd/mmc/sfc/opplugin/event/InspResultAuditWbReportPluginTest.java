/*
 * Runs the inspection-result audit event plug-in through scenario files (insp-report.json,
 * insp-transfer.json) and then reads what it wrote into the in-memory DataStore. Each test runs a
 * scenario, sometimes after editing its JSON: the event source's operate or biztype, its srcbills,
 * or the stored plan and report rows. It then asserts on the operation rows of plan 100 and on the
 * report or transfer bill rows. The helpers fetch one entry row of a stored object and render a
 * quantity as a plain string, so assertions compare text rather than BigDecimal scale.
 */
package kd.mmc.sfc.opplugin.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import example.Scenarios;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

class InspResultAuditWbReportPluginTest {

    /**
     * The index-th row of the named entry of the object stored under entity and pk, read after the
     * run so it reflects what the plug-in saved.
     */
    private static DynamicObject row(String entity, long pk, String entry, int index) {
        return DataStore.get(entity, pk).getDynamicObjectCollection(entry).get(index);
    }

    /**
     * Operation rows of plan 100, the plan both scenario files write to.
     */
    private static DynamicObject opr(int index) {
        return row("sfc_manftech", 100, "oprentryentity", index);
    }

    /**
     * stripTrailingZeros alone would turn 50 into 5E+1; toPlainString turns that back into "50",
     * and a stored 8.0000 becomes "8".
     */
    private static String qty(DynamicObject row, String field) {
        return row.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    /**
     * Path call.event.source inside the scenario, the part the tests edit to change the operation,
     * biztype or source bills.
     */
    private static JSONObject source(JSONObject scenario) {
        return scenario.getJSONObject("call").getJSONObject("event").getJSONObject("source");
    }

    @Test
    void reportAuditConvertsQtysAndFinishesOrStartsRows() {
        // The result's "returned" is 7 here and also when the source is empty, so it does not
        // depend on the rows processed.
        assertEquals(7L, Scenarios.run("insp-report.json").getLongValue("returned"));
        // 40 pcs = 4 boxes, times 2 / 1: 8; 8 + 2 reaches the floor qty 10, so row 101 finishes
        DynamicObject sum = row("sfc_processreportbill", 200, "sumentry", 0);
        assertEquals("8", qty(sum, "qualifyqty"));
        assertEquals("2", qty(sum, "receiveqty"));
        DynamicObject sub = sum.getDynamicObjectCollection("subentryentity1").get(0);
        assertEquals("50", qty(sub, "qualifyqty3"));
        assertEquals("10", qty(sub, "conformityqty3"));
        // The second sub row gets no qualifyqty3, so the conversion writes only the first sub row.
        assertNull(sum.getDynamicObjectCollection("subentryentity1").get(1).get("qualifyqty3"));
        DynamicObject finished = opr(0);
        assertEquals("8", qty(finished, "oprtotalqualifiedqty"));
        assertEquals("F", finished.getString("oprstatus"));
        assertEquals("C", finished.getString("firstinspectionstatus"));
        // The finished row gets both an actual start and an actual completion time.
        assertEquals("2024-05-02 08:00:00", finished.getString("actualstarttime"));
        assertEquals("2024-05-02 12:00:00", finished.getString("actualcompletiontime"));
        // 5 < 10: row 102 starts at the report date, sampled "N"
        DynamicObject started = opr(1);
        assertEquals("E", started.getString("oprstatus"));
        assertEquals("N", started.getString("firstinspectionstatus"));
        assertEquals("2024-05-02 17:00:00", started.getString("actualstarttime"));
        assertNull(started.get("actualcompletiontime"));
    }

    @Test
    void transferConvertsOutQtysOfRowsWithAnOperation() {
        assertEquals(8L, Scenarios.run("insp-transfer.json").getLongValue("returned"));
        DynamicObject out = row("sfc_protransferbill", 300, "outentryentity", 0);
        assertEquals("6", qty(out, "outqualifyqty"));
        assertEquals("8", qty(out, "conformityqty"));
        assertEquals("1", qty(out, "badconformityqty"));
        assertEquals("3", qty(out, "discardqty"));
        assertEquals("20", qty(row("sfc_protransferbill", 300, "outentryentity", 1), "outqualifyqty"));
        assertEquals("6", qty(opr(0), "oprtotalqualifiedqty"));
        assertEquals("2", qty(opr(0), "oprtotalwasteqty"));
        assertEquals("E", opr(0).getString("oprstatus"));
    }

    @Test
    void unauditResetsInspectionAndUnstartsRowsBelowTheFloor() {
        JSONObject scenario = Scenarios.read("insp-report.json");
        // Same report data, run as unaudit. The second plan row is preset to F with a completion
        // time so the test can see both being reset.
        source(scenario).put("operate", "unaudit");
        scenario.getJSONObject("data").getJSONArray("sfc_manftech").getJSONObject(0).getJSONArray("oprentryentity")
                .getJSONObject(1).fluentPut("oprstatus", "F").put("actualcompletiontime", "2024-05-01 10:00:00");
        Scenarios.run(scenario);
        // The first row goes back from F to D, and its first inspection status goes back to A.
        assertEquals("D", opr(0).getString("oprstatus"));
        assertEquals("A", opr(0).getString("firstinspectionstatus"));
        assertEquals("E", opr(1).getString("oprstatus"));
        assertEquals("A", opr(1).getString("firstinspectionstatus"));
        assertNull(opr(1).get("actualcompletiontime"));
    }

    @Test
    void unsampledRowsKeepInspectionStatusAndConfirmStatus10080Finishes() {
        JSONObject scenario = Scenarios.read("insp-report.json");
        // The first source bill is sampled N and the second has no samplingresult at all. This
        // checks that a missing result leaves the row's status at A.
        source(scenario).getJSONArray("srcbills").getJSONObject(0).put("samplingresult", "N");
        source(scenario).getJSONArray("srcbills").getJSONObject(1).remove("samplingresult");
        scenario.getJSONObject("data").getJSONArray("sfc_processreportbill").getJSONObject(0).getJSONArray("sumentry")
                .getJSONObject(1).put("confirmoprstatus", "10080");
        Scenarios.run(scenario);
        assertEquals("N", opr(0).getString("firstinspectionstatus"));
        assertEquals("A", opr(1).getString("firstinspectionstatus"));
        assertEquals("F", opr(1).getString("oprstatus"));
        assertEquals("2024-05-02 17:00:00", opr(1).getString("actualcompletiontime"));
        // another biztype: no sampling result is recorded
        source(scenario).put("biztype", "1");
        // Reruns the same edited scenario with only biztype changed.
        Scenarios.run(scenario);
        assertNull(opr(0).get("firstinspectionstatus"));
    }

    @Test
    void emptySourceReturnsTheEventIdAndChangesNothing() {
        JSONObject scenario = Scenarios.read("insp-report.json");
        // The source becomes an empty string instead of an object.
        scenario.getJSONObject("call").getJSONObject("event").put("source", "");
        assertEquals(7L, Scenarios.run(scenario).getLongValue("returned"));
        // The plan row keeps status D and the report quantity stays unset.
        assertEquals("D", opr(0).getString("oprstatus"));
        assertNull(row("sfc_processreportbill", 200, "sumentry", 0).get("qualifyqty"));
    }
}
