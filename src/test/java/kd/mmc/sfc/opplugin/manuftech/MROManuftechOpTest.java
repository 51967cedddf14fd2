/*
 * Drives MROManuftechOp and the validator it adds on sfc_mromanftech plans through scenario files
 * for save, submit, audit-save, delete, row operations, group operations and dispatch. Each test
 * checks the error messages, successPkIds and the rows stored in DataStore. Those rows belong to
 * the plans and to the order, daily plan and report bills the operation writes to. op() rewires a
 * scenario to another operation key and selection. bill() and oprRow() reach into the scenario's
 * data for edits. Several tests reuse one scenario object across runs, so each later run keeps the
 * edits made before it, and their order matters.
 */
package kd.mmc.sfc.opplugin.manuftech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import example.Scenarios;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

/** Maintenance plan operations: MROManuftechOp with the MROManuftechValidator it adds. */
class MROManuftechOpTest {

    /**
     * Entity key of the maintenance plans under test; op() and the helpers use it.
     */
    private static final String E = "sfc_mromanftech";

    /**
     * The i-th row of an entry of the stored plan with that pk.
     */
    private static DynamicObject row(long pk, String entry, int i) {
        return DataStore.get(E, pk).getDynamicObjectCollection(entry).get(i);
    }

    /** The field of every row of the stored plan's entry, joined with ','. */
    private static String join(long pk, String entry, String field) {
        // reduce has no identity, so an entry with no rows gives "" through orElse; ids 11 and 12
        // give "11,12".
        return DataStore.get(E, pk).getDynamicObjectCollection(entry).stream().map(x -> x.getString(field))
                .reduce((a, b) -> a + "," + b).orElse("");
    }

    /**
     * Like row() but for any entity, used for the order, daily plan and report bill rows.
     */
    private static DynamicObject entry(String entity, long pk, String entry, int i) {
        return DataStore.get(entity, pk).getDynamicObjectCollection(entry).get(i);
    }

    /** The scenario's call switched to the key (the plug-in registered for it) and the selection. */
    private static JSONObject op(JSONObject s, String key, String var, Object ids) {
        // Replaces the whole plugins object of E, so MROManuftechOp is registered for this one key
        // only.
        s.getJSONObject("types").getJSONObject(E).put("plugins", new JSONObject().fluentPut(key,
                new JSONArray().fluentAdd(MROManuftechOp.class.getName())));
        // The option holds just this one variable; the tests pass "" to select nothing and a list
        // of entry ids to select rows.
        s.getJSONObject("call").fluentPut("operation", key).put("option", new JSONObject().fluentPut(var, ids));
        return s;
    }

    private static JSONObject bill(JSONObject s, int i) {
        return s.getJSONObject("data").getJSONArray(E).getJSONObject(i);
    }

    /**
     * The i-th operation row of the bill-th plan in the scenario data.
     */
    private static JSONObject oprRow(JSONObject s, int bill, int i) {
        return bill(s, bill).getJSONArray("oprentryentity").getJSONObject(i);
    }

    @Test
    void saveFillsUnitsGroupRowsAndOrderHours() {
        JSONObject result = Scenarios.run("mro-save.json");
        // Both plans save without errors.
        assertEquals("[1, 2]", result.getString("successPkIds"));
        assertEquals(10L, row(2, "oprentryentity", 0).getDynamicObject("headunit").getPkValue());
        assertEquals(11L, row(2, "oprentryentity", 1).getDynamicObject("oprunit").getPkValue());
        // Plan 1 gets one group row per process group of its operation rows, here 71 and 72.
        assertEquals("71,72", join(1, "groentryentity", "groprocessgroup"));
        assertEquals("A", row(1, "groentryentity", 1).getString("grogroupstatus"));
        // Plan 2's operation rows yield a single group row.
        assertEquals(1, DataStore.get(E, 2L).getDynamicObjectCollection("groentryentity").size());
        // the last E row of a plan gives its order row the hours
        assertEquals(5, entry("pom_mroorder", 500, "treeentryentity", 0).getInt("planhours"));
        assertEquals(2, entry("pom_mroorder", 500, "treeentryentity", 1).getInt("planhours"));
    }

    @Test
    void submitSortsRowsTakesMilestoneTimesAndRefusesBeginAfterFinish() {
        JSONObject result = Scenarios.run("mro-submit.json");
        // Only one message comes back, for operation 10, yet the rows are still reordered to ids
        // 11,12 and renumbered seq 1,2.
        assertEquals(List.of("工序[10]”计划开始时间“不能晚于”计划完成时间“。"), Scenarios.messages(result));
        assertEquals("11,12", join(1, "oprentryentity", "id"));
        assertEquals("1,2", join(1, "oprentryentity", "seq"));
        // The first row's plan times are stored as full date-times, while the second row keeps its
        // date-only begin time.
        assertEquals("2024-03-01 00:00:00", row(1, "oprentryentity", 0).getString("oprplanbegintime"));
        assertEquals("2024-03-10 00:00:00", row(1, "oprentryentity", 0).getString("oprplanfinishtime"));
        assertEquals("2024-02-01", row(1, "oprentryentity", 1).getString("oprplanbegintime"));
        assertEquals(5, entry("pom_mroorder", 500, "treeentryentity", 0).getInt("planhours"));
    }

    @Test
    void auditSaveReleasesDRowsAndWritesHoursDownstream() {
        JSONObject result = Scenarios.run("mro-auditsave.json");
        // Only group G1 is refused, yet the plan's rows are still written.
        assertEquals(List.of("工序组G1状态不为“下达”、“开工”、“完工”。"), Scenarios.messages(result));
        assertEquals("11,12,13", join(1, "oprentryentity", "id"));
        // The first two rows are released to D and the third stays A.
        assertEquals("D,D,A", join(1, "oprentryentity", "oprstatus"));
        // G1 reset from C, G2 added, sorted by group number
        assertEquals("71,72,73", join(1, "groentryentity", "groprocessgroup"));
        assertEquals("1,2,3", join(1, "groentryentity", "seq"));
        assertEquals("A,A,A", join(1, "groentryentity", "grogroupstatus"));
        // Work hours reach the daily plan rows, the report bill's standard hours and the order
        // row's plan hours.
        assertEquals(3, entry("sfc_dailyplan", 601, "oprentryentity", 0).getInt("workhour"));
        assertEquals(1, entry("sfc_dailyplan", 601, "oprentryentity", 1).getInt("workhour"));
        assertEquals(4, entry("sfc_processreportbill", 701, "sumentry", 0).getInt("standardhours"));
        assertEquals(6, entry("pom_mroorder", 500, "treeentryentity", 0).getInt("planhours"));
        // Plan 2's row is not released and stays A.
        assertEquals("A", row(2, "oprentryentity", 0).getString("oprstatus"));
    }

    @Test
    void deleteRefusesReleasedRows() {
        JSONObject result = Scenarios.run("mro-delete.json");
        assertEquals(List.of("工序[20]存在下达或后续操作,不允许删除。"), Scenarios.messages(result));
        // Plan 1 is deleted and plan 2 remains, refused because its operation 20 is released.
        assertNull(DataStore.get(E, 1L));
        assertNotNull(DataStore.get(E, 2L));
    }

    @Test
    void finishRefusesOpenDailyPlanReportAndSyncsDailyPlan() {
        JSONObject result = Scenarios.run("mro-rowop.json");
        // The expected message ends with a newline, and assertEquals compares it exactly.
        String open = "工序10在日计划DP-1任务T1存在未收工记录，不允许将任务状态变成“保留”、“取消”、“检验完工”、“关闭”。\n";
        assertEquals(List.of(open), Scenarios.messages(result));
        DynamicObject finished = row(1, "oprentryentity", 0);
        assertEquals("F", finished.getString("oprstatus"));
        assertEquals("2024-02-01 08:00:00", finished.getString("opractualbegintime"));
        assertNotNull(finished.get("opractualendtime"));
        assertEquals("E", row(1, "oprentryentity", 1).getString("oprstatus"));
        assertEquals("E", row(2, "oprentryentity", 0).getString("oprstatus"));
        assertEquals("F", entry("sfc_dailyplan", 601, "oprentryentity", 0).getString("oprstatus"));
        assertEquals("E", entry("sfc_dailyplan", 601, "oprentryentity", 1).getString("oprstatus"));
        // both bills have an open record: each message holds its own line only
        JSONObject s = Scenarios.read("mro-rowop.json");
        // Removing freportendtime from the sixth sql row leaves the second bill with an open
        // record too.
        s.getJSONArray("sql").getJSONObject(5).getJSONObject("row").remove("freportendtime");
        assertEquals(List.of(open, open), Scenarios.messages(Scenarios.run(s)));
    }

    @Test
    void groupFinishRefusesOpenDailyPlanReport() {
        JSONObject result = Scenarios.run("mro-group.json");
        assertEquals(List.of("工序组G1在日计划DP-1，存在未收工记录，不允许将任务状态变成“保留”、“取消”、“完工”。\n"),
                Scenarios.messages(result));
        // Only bill 1's first group row finishes. Its second row stays A and bill 2's row stays B
        // because bill 2 is refused.
        assertEquals("C", row(1, "groentryentity", 0).getString("grogroupstatus"));
        assertEquals("A", row(1, "groentryentity", 1).getString("grogroupstatus"));
        assertEquals("B", row(2, "groentryentity", 0).getString("grogroupstatus"));
        // bill 2 selects no group, so its open record is not its concern
        JSONObject s = Scenarios.read("mro-group.json");
        // The option now selects only group row 31, which belongs to bill 1, so both bills
        // succeed.
        s.getJSONObject("call").put("option", JSONObject.parseObject("{\"groupOperateOption\":[31]}"));
        assertEquals("[1, 2]", Scenarios.run(s).getString("successPkIds"));
    }

    @Test
    void dispatchRefusesClosedGroupsAndFinishedRows() {
        JSONObject result = Scenarios.run("mro-dispatch.json");
        // Only plan 1 succeeds: one message refuses the closed group G2 and one refuses finished
        // or closed rows.
        assertEquals("[1]", result.getString("successPkIds"));
        assertEquals(List.of("工序组[G2]状态为[完工][取消][保留]，不允许工序派工。", "【检验完工】、【关闭】状态下不允许工序派工。"),
                Scenarios.messages(result));
    }

    @Test
    void submitRefusesEmptyFieldsDuplicatesAndVoidedOrders() {
        JSONObject s = Scenarios.read("mro-submit.json");
        // A null industry and a blank oprno each give a message, showing "[ ]" for the blank
        // number. A voided order (billstatus D) adds one message per bill.
        oprRow(s, 0, 0).fluentPut("oprprofessiona", null).put("oprno", " ");
        oprRow(s, 0, 1).put("oprprocessgroup", new JSONObject().fluentPut("id", 72));
        oprRow(s, 1, 0).put("oprplanbegintime", "2024-02-01");
        s.getJSONObject("data").getJSONArray("pom_mroorder").getJSONObject(0).put("billstatus", "D");
        JSONObject result = Scenarios.run(s);
        assertEquals(List.of("工序[ ]“工序号”不能为空。", "工序[ ]“行业”不能为空。", "上游工单已作废，提交失败",
                "上游工单已作废，提交失败"), Scenarios.messages(result));
        // Restores both fields and the order status. Now only the duplicate group plus industry
        // check fails, because row 0 was given oprno 20 and row 1 process group 72.
        oprRow(s, 0, 0).fluentPut("oprprofessiona", new JSONObject().fluentPut("id", 61)).put("oprno", "20");
        s.getJSONObject("data").getJSONArray("pom_mroorder").getJSONObject(0).put("billstatus", "C");
        assertEquals(List.of("工序[10]存在重复的工序组+行业。"), Scenarios.messages(Scenarios.run(s)));
    }

    @Test
    void rowOperationsRefuseNoSelectionUnauditedBillsAndClosedOrders() {
        // An empty selection gives one message per bill.
        JSONObject s = op(Scenarios.read("mro-rowop.json"), "donothing_start", "operateOption", "");
        assertEquals(List.of("请选中一行“工序”数据。", "请选中一行“工序”数据。"), Scenarios.messages(Scenarios.run(s)));
        // Selects rows 11 and 21, then makes bill 0 unaudited, bill 1's work-order entry
        // taskstatus E, and the second order row not normal in both bizstatus and taskstatus; the
        // four messages follow from these edits.
        op(s, "donothing_start", "operateOption", List.of(11, 21));
        bill(s, 0).put("billstatus", "A");
        bill(s, 1).getJSONObject("mftentryseq").put("taskstatus", "E");
        s.getJSONObject("data").getJSONArray("pom_mroorder").getJSONObject(0).getJSONArray("treeentryentity")
                .getJSONObject(1).fluentPut("bizstatus", "B").put("taskstatus", "F");
        assertEquals(List.of("状态不为审核,不允许执行操作。", "工单任务状态为完工、保留、取消、废弃时，不允许变更工序状态。",
                "工序计划[MRO-2]对应的检修工单[MO-1]第[2]行任务状态为完工、保留、取消或废弃，不允许执行至开工。",
                "工序计划[MRO-2]对应的检修工单[MO-1]第[2]行业务状态不为正常，不允许执行至开工。"),
                Scenarios.messages(Scenarios.run(s)));
        // With bill 0 audited again but its project in financial closure, the closure message
        // comes first.
        bill(s, 0).getJSONObject("project").getJSONObject("prjstate").put("number", "FINANCIALCLOSURE_S");
        bill(s, 0).put("billstatus", "C");
        assertEquals("项目状态为 “财务关闭”时，不允许变更工序状态。", Scenarios.messages(Scenarios.run(s)).get(0));
        // a bill without a work-order entry skips the order checks
        bill(s, 1).remove("mftentryseq");
        // Without a work-order entry only the closure message is left.
        assertEquals(List.of("项目状态为 “财务关闭”时，不允许变更工序状态。"), Scenarios.messages(Scenarios.run(s)));
    }

    @Test
    void rowOperationsSetFlagsAndReverseTimes() {
        // Cancels rows 12 and 21 with bill 0 unaudited and row 12 set to B.
        JSONObject s = op(Scenarios.read("mro-rowop.json"), "donothing_cancel", "operateOption", List.of(12, 21));
        bill(s, 0).put("billstatus", "A");
        oprRow(s, 0, 1).put("oprstatus", "B");
        JSONObject result = Scenarios.run(s);
        // cancel needs no audit, but a started row cannot be cancelled
        assertEquals(List.of("工序序列[0]下工序[10]状态不为[创建][计划][确认],不允许作废。"), Scenarios.messages(result));
        // Row 12 ends cancelled even though one selected row is refused.
        assertTrue(row(1, "oprentryentity", 1).getBoolean("oprinvalid"));
        // Abnormal on rows 11 and 21 keeps the earlier edits and succeeds for both bills.
        op(s, "donothing_abnormal", "operateOption", List.of(11, 21));
        assertEquals("[1, 2]", Scenarios.run(s).getString("successPkIds"));
        assertEquals("B", row(2, "oprentryentity", 0).getString("abnormalstatus"));
        op(s, "donothing_unstart", "operateOption", List.of(11));
        bill(s, 0).put("billstatus", "C");
        // Row 11 is preset finished with an end time so unstart has something to reverse.
        oprRow(s, 0, 0).fluentPut("oprstatus", "F").put("opractualendtime", "2024-02-02 08:00:00");
        Scenarios.run(s);
        assertEquals("E", row(1, "oprentryentity", 0).getString("oprstatus"));
        // Unstart clears the actual end time but keeps the actual begin time.
        assertNull(row(1, "oprentryentity", 0).get("opractualendtime"));
        assertEquals("2024-02-01 08:00:00", row(1, "oprentryentity", 0).getString("opractualbegintime"));
    }

    @Test
    void groupOperationsCheckGroupStatus() {
        // An empty group selection gives one message per bill.
        JSONObject s = op(Scenarios.read("mro-group.json"), "group_start", "groupOperateOption", "");
        assertEquals(List.of("请选中一行“工序组”数据。", "请选中一行“工序组”数据。"), Scenarios.messages(Scenarios.run(s)));
        op(s, "group_start", "groupOperateOption", List.of(31, 32));
        // Starting groups 31 and 32 gives a single refusal.
        assertEquals(List.of("工序组[1]状态不为[下达],不允许执行至开工。"), Scenarios.messages(Scenarios.run(s)));
        op(s, "group_unrelease", "groupOperateOption", List.of(32, 41));
        JSONObject result = Scenarios.run(s);
        // Unrelease is refused for a group still at release, while bill 2's group row ends at A.
        assertEquals(List.of("工序组[2]状态为[下达],不允许反执行至下达。"), Scenarios.messages(result));
        assertEquals("A", row(2, "groentryentity", 0).getString("grogroupstatus"));
        op(s, "group_unstart", "groupOperateOption", List.of(31));
        // Group 31 is preset C so unstart can take it back to B.
        bill(s, 0).getJSONArray("groentryentity").getJSONObject(0).put("grogroupstatus", "C");
        assertEquals("[1, 2]", Scenarios.run(s).getString("successPkIds"));
        assertEquals("B", row(1, "groentryentity", 0).getString("grogroupstatus"));
        // a process group id selects no group row
        Scenarios.run(op(s, "group_start", "groupOperateOption", List.of(71)));
        // The process group id 71 matches no group row, so nothing is started and the row keeps C.
        assertEquals("C", row(1, "groentryentity", 0).getString("grogroupstatus"));
    }
}
