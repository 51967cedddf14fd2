/*
 * Audits the process transfer bills in pt-audit.json and checks what the audit writes back to the
 * plan operation rows and the order rows. It also checks the bills it pushes: outsourcing requests
 * and inbound bills. row and qty read stored plan rows after a run, and bill and oprRow edit
 * scenario data before one. Plan 100 is written by the sequence bill and plan 200 by the reverse
 * bill. The other tests change one part of the same scenario.
 */
package kd.mmc.sfc.opplugin.protransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import example.Scenarios;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

class ProtransferBillAuditOpTest {

    /**
     * plan is the plan id, while index is 0-based within oprentryentity.
     */
    private static DynamicObject row(long plan, int index) {
        return DataStore.get("sfc_manftech", plan).getDynamicObjectCollection("oprentryentity").get(index);
    }

    private static String qty(DynamicObject row, String field) {
        // stripTrailingZeros then toPlainString turns 30.00 into "30". stripTrailingZeros alone
        // would give 3E+1.
        return row.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    // data.<entity>[bill] of a scenario
    private static JSONObject bill(JSONObject scenario, String entity, int index) {
        return scenario.getJSONObject("data").getJSONArray(entity).getJSONObject(index);
    }

    /**
     * plan here is the array index in data.sfc_manftech, not the id that row takes.
     */
    private static JSONObject oprRow(JSONObject scenario, int plan, int index) {
        return bill(scenario, "sfc_manftech", plan).getJSONArray("oprentryentity").getJSONObject(index);
    }

    @Test
    void auditWritesBackPlansOrderRowsAndPushes() {
        JSONObject result = Scenarios.run("pt-audit.json");
        assertTrue(result.getBooleanValue("success"));
        assertEquals(List.of(), Scenarios.messages(result));
        // sequence: out row finishes on the bill date, in row gets 60 kg = 30 pcs * 3 / 1
        DynamicObject out = row(100, 0);
        assertEquals("F", out.getString("oprstatus"));
        assertEquals("30", qty(out, "oprtotaloutqty"));
        assertEquals("2024-03-01 00:00:00", out.getString("actualcompletiontime"));
        DynamicObject in = row(100, 1);
        // In quantity and in base quantity are checked separately. The row also moves to E and
        // gets the bill date as its start time.
        assertEquals("90", qty(in, "oprtotalinqty"));
        assertEquals("60", qty(in, "oprtotalinbaseqty"));
        assertEquals("20", qty(in, "oprtotaloutqty"));
        assertEquals("E", in.getString("oprstatus"));
        assertEquals("2024-03-01 00:00:00", in.getString("actualstarttime"));
        // reverse: source row gives back its in qty, target row its out and qualified qty, F falls to E
        assertEquals("6", qty(row(200, 0), "oprtotalinqty"));
        DynamicObject target = row(200, 1);
        assertEquals("8", qty(target, "oprtotaloutqty"));
        assertEquals("8", qty(target, "oprtotalqualifiedqty"));
        assertEquals("16", qty(target, "oprtotalqualifiedbaseqty"));
        assertEquals("E", target.getString("oprstatus"));
        // When F falls back to E, actualcompletiontime is cleared.
        assertNull(target.get("actualcompletiontime"));
        // order rows: biz type 408 with a process transaction keeps its status
        List<DynamicObject> orderRows = DataStore.get("pom_mftorder", 3000L).getDynamicObjectCollection("treeentryentity");
        assertEquals("E", orderRows.get(0).getString("processstatus"));
        assertEquals("D", orderRows.get(1).getString("processstatus"));
        // outsourcing request for the 1002 in row of the sequence bill only
        List<DynamicObject> requests = DataStore.all("pm_om_purapplybill");
        // There is exactly one request, at billstatus C, and its first row points at plan row 102.
        assertEquals(1, requests.size());
        assertEquals("C", requests.get(0).getString("billstatus"));
        assertEquals(102L, requests.get(0).getDynamicObjectCollection("oprentryentity").get(0).getLong("srcbillentryid"));
        // inbound bill for the out row with a stock point only (512 has none)
        List<DynamicObject> inbound = DataStore.all("im_mdc_mftmanuinbill");
        assertEquals(1, inbound.size());
        List<DynamicObject> inboundRows = inbound.get(0).getDynamicObjectCollection("outentryentity");
        assertEquals(1, inboundRows.size());
        assertEquals(511L, inboundRows.get(0).getLong("srcbillentryid"));
    }

    @Test
    void reverseWithoutTargetDeductsOutAndReportedQty() {
        JSONObject scenario = Scenarios.read("pt-audit.json");
        // Removing inentryentity from the second transfer bill leaves the reverse with no target
        // row.
        bill(scenario, "sfc_protransferbill", 1).remove("inentryentity");
        // Starting from the preset 10 / 10 / 20, the audit brings out qty to 6, qualified qty to 8
        // and qualified base qty to 16.
        oprRow(scenario, 1, 0).fluentPut("oprtotaloutqty", 10).fluentPut("oprtotalqualifiedqty", 10)
                .fluentPut("oprtotalqualifiedbaseqty", 20).fluentPut("reportqtysource", "B");
        Scenarios.run(scenario);
        DynamicObject source = row(200, 0);
        assertEquals("6", qty(source, "oprtotaloutqty"));
        assertEquals("16", qty(source, "oprtotalqualifiedbaseqty"));
        assertEquals("8", qty(source, "oprtotalqualifiedqty"));
        assertEquals("10", qty(source, "oprtotalinqty"));
        DynamicObject target = row(200, 1);
        assertEquals("10", qty(target, "oprtotaloutqty"));
        // The target row keeps out qty 10 and status F.
        assertEquals("F", target.getString("oprstatus"));
    }

    @Test
    void closedRowKeepsStatus() {
        JSONObject scenario = Scenarios.read("pt-audit.json");
        // Status G on plan 100's first row is kept. Out qty is still written to 30, but no start
        // time is set.
        oprRow(scenario, 0, 0).put("oprstatus", "G");
        Scenarios.run(scenario);
        DynamicObject out = row(100, 0);
        assertEquals("G", out.getString("oprstatus"));
        assertEquals("30", qty(out, "oprtotaloutqty"));
        assertNull(out.get("actualstarttime"));
    }

    @Test
    void noInboundWithoutAutoWarehouse() {
        JSONObject scenario = Scenarios.read("pt-audit.json");
        // With isautowarehouse false, no inbound bill is created and the audit still succeeds.
        bill(scenario, "sfc_manftech", 0).getJSONObject("transactiontype").put("isautowarehouse", false);
        JSONObject result = Scenarios.run(scenario);
        assertTrue(result.getBooleanValue("success"));
        assertEquals(List.of(), DataStore.all("im_mdc_mftmanuinbill"));
    }
}
