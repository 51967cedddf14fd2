/*
 * Runs the sfc_manftech operations through Scenarios, one JSON scenario per test. The operations
 * are save, submit, audit, unaudit, delete and the row_ operations. Each test checks the messages
 * per bill and the billstatus each plan has in DataStore afterwards. Variant tests read a scenario
 * with Scenarios.read, edit its data or call object in place, then run it with Scenarios.run. When
 * one edited scenario runs several times, each edit stays in force for every run after it. errors,
 * bill and row pick out the messages of one pk, one bill of an entity and the first row of an
 * entry.
 */
package kd.mmc.sfc.opplugin.manuftech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import example.Scenarios;
import kd.bos.orm.DataStore;

/** SFCManuftechValidator registered on sfc_manftech, run through the operation pipeline. */
class SFCManuftechValidatorTest {

    /**
     * Keeps only the messages whose pk equals the given one, in the order of the result's errors
     * array. An empty list means that bill raised no error.
     */
    private static List<String> errors(JSONObject result, long pk) {
        return result.getJSONArray("errors").stream().map(x -> (JSONObject) x).filter(x -> x.getLongValue("pk") == pk)
                .map(x -> x.getString("message")).collect(Collectors.toList());
    }

    /**
     * Finds the bill with the given id among data.<entity> of the scenario. findFirst().get()
     * throws NoSuchElementException when no bill matches, so a wrong pk fails the test here. Edits
     * to the returned object change what the next run loads.
     */
    private static JSONObject bill(JSONObject s, String entity, long pk) {
        return s.getJSONObject("data").getJSONArray(entity).stream().map(x -> (JSONObject) x)
                .filter(x -> x.getLongValue("id") == pk).findFirst().get();
    }

    /**
     * Always returns index 0, so tests can only edit the first row of an entry this way.
     */
    private static JSONObject row(JSONObject bill, String entry) {
        return bill.getJSONArray(entry).getJSONObject(0);
    }

    /**
     * Reads the stored billstatus after a run. A deleted plan is checked with assertNull instead,
     * because DataStore.get yields null for it.
     */
    private static String status(long pk) {
        return DataStore.get("sfc_manftech", pk).getString("billstatus");
    }

    @Test
    void save() {
        JSONObject r = Scenarios.run("plan-save.json");
        // Plan 100 is saved even though messages holds one entry for the zero header quantity.
        assertEquals(List.of(100L), r.get("successPkIds"));
        assertEquals(List.of("“工序序列”[1]下工序[10]“表头数量”不能为0。"), Scenarios.messages(r));
    }

    @Test
    void submit() {
        JSONObject r = Scenarios.run("plan-submit.json");
        assertEquals(List.of("工序序列[1]下工序[10]加工类型为内协加工，加工组织不能与表头生产组织一致，请修改。"), errors(r, 200));
        // Concatenating both statuses checks plan 100 (B) and plan 200 (A), the one that got the
        // error, in a single assertion.
        assertEquals("B" + "A", status(100) + status(200));
    }

    @Test
    void audit() {
        JSONObject r = Scenarios.run("plan-audit.json");
        assertEquals(List.of("上游生产工单未审核。"), errors(r, 200));
        assertEquals("C" + "B", status(100) + status(200));
    }

    @Test
    void unaudit() {
        JSONObject r = Scenarios.run("plan-unaudit.json");
        // 200 has the downstream plan 300
        assertEquals(List.of("存在下游工序计划,不允许反审核。"), Scenarios.messages(r));
        assertEquals("A" + "C", status(100) + status(200));
    }

    @Test
    void delete() {
        JSONObject r = Scenarios.run("plan-delete.json");
        assertEquals(List.of("“工序计划[MP-002]的工序序列”[1]下工序[10]存在下达或后续操作,不允许删除。",
                "存在下游工序计划,不允许删除。"), errors(r, 200));
        // Plan 100 is deleted from DataStore, while plan 200 gets two errors and is still found
        // with status A.
        assertNull(DataStore.get("sfc_manftech", 100L));
        assertEquals("A", status(200));
    }

    @Test
    void rowOperations() {
        JSONObject s = Scenarios.read("plan-row.json");
        JSONObject r = Scenarios.run(s);
        // 100 passes although its unselected row 102 is started
        assertEquals(List.of(100L), r.get("successPkIds"));
        assertEquals(List.of("状态不为审核,不允许执行至确认。"), errors(r, 200));
        // key, a row status it refuses, one it accepts
        String[] cases = {"row_confirm D B", "row_release E C", "row_start E D", "row_finish F E", "row_closed E F",
                "row_unplan B C", "row_unconfirm C D", "row_unrelease D E", "row_unstart E F", "row_unfinish F G",
                "row_cancel D C", "row_uncancel A A"};
        JSONObject opr = row(bill(s, "sfc_manftech", 100), "oprentryentity");
        // Each case runs the same scenario twice on plan 100's first operation row. With ok=0 it
        // sets the refused status and expects an error for 100; with ok=1 it sets the accepted
        // status and expects none. For example, "row_start E D" sets operation row_start, runs
        // with oprstatus E (error) and then with D (no error).
        for (String c : cases) {
            String[] k = c.split(" ");
            s.getJSONObject("call").put("operation", k[0]);
            for (int ok = 0; ok < 2; ok++) {
                opr.put("oprstatus", k[1 + ok]);
                // oprinvalid is true only on the accepting run of row_uncancel. Both row_uncancel
                // runs use status A and differ only in this flag, and every other case runs with
                // it false.
                opr.put("oprinvalid", ok == 1 && "row_uncancel".equals(k[0]));
                // c is the assertion message, so a failing case names its key and both statuses.
                assertEquals(ok == 1, errors(Scenarios.run(s), 100).isEmpty(), c);
            }
        }
    }

    @Test
    void rowOperationsNeedSelectedRows() {
        JSONObject s = Scenarios.read("plan-row.json");
        // Removing option leaves no row selected, and the selection message is expected twice.
        s.getJSONObject("call").remove("option");
        String m = "请选中一行“工序”数据。";
        assertEquals(List.of(m, m), Scenarios.messages(Scenarios.run(s)));
    }

    @Test
    void reversalsRefuseRowsWithFollowingBills() {
        JSONObject s = Scenarios.read("plan-row.json");
        JSONObject call = s.getJSONObject("call");
        // operateOption holds the selected row ids as a JSON array string; here it is only row
        // 102, which is operation 20 of sequence 1 in the messages.
        call.put("option", JSON.parseObject("{\"operateOption\": \"[102]\"}"));
        call.put("operation", "row_unplan");
        String p = "工序序列[1]下工序[20]";
        // row_unplan reports four refusals for that row in a fixed order: downstream bills, a
        // generated internal-coop order, an audited transfer bill and a begin-work back-flush.
        assertEquals(List.of(p + "存在下游单据,不允许反执行至计划。", p + "为内协加工，已生成内协加工工单，执行失败。",
                p + "下游存在审核的工序转移单，不允许反执行至计划。", p + "已经开工倒冲，操作失败。"), errors(Scenarios.run(s), 100));
        // Reusing the same selection, row_unrelease checks three things: reported quantity, an
        // audited transfer bill and back-flush.
        call.put("operation", "row_unrelease");
        assertEquals(List.of(p + "已经汇报,不允许反执行至下达。", p + "下游存在审核的工序转移单,不允许反执行至下达。",
                p + "已经开工倒冲，操作失败。"), errors(Scenarios.run(s), 100));
        // an unaudited transfer bill does not count
        bill(s, "sfc_protransferbill", 500).put("billstatus", "B");
        // After transfer bill 500 is set to B, only its refusal drops out of the list.
        assertEquals(List.of(p + "已经汇报,不允许反执行至下达。", p + "已经开工倒冲，操作失败。"), errors(Scenarios.run(s), 100));
    }

    @Test
    void orderRowStatusBlocksRowOperations() {
        JSONObject s = Scenarios.read("plan-row.json");
        // The first tree row of order 1 is the order row behind plan MP-001 in the messages.
        JSONObject orderRow = row(bill(s, "pom_mftorder", 1), "treeentryentity");
        orderRow.put("taskstatus", "F");
        orderRow.put("bizstatus", "B");
        String m = "工序计划[MP-001]对应的生产工单[MO-001]第[1]行";
        // confirm checks the task status only
        assertEquals(List.of(m + "任务状态为完工、保留、取消或废弃，不允许执行至确认。"), errors(Scenarios.run(s), 100));
        // Release checks both the task status and the biz status, so the same two edits now yield
        // two messages, task status first.
        s.getJSONObject("call").put("operation", "row_release");
        assertEquals(List.of(m + "任务状态为完工、保留、取消或废弃，不允许执行至下达。", m + "业务状态不为正常，不允许执行至下达。"),
                errors(Scenarios.run(s), 100));
    }

    @Test
    void saveRefusesSecondPlanOfOrderRowAndUnconvertibleUnits() {
        JSONObject s = Scenarios.read("plan-save.json");
        s.getJSONObject("data").remove("bd_measureunitconv");
        // Adds plan 300 with mftentryseq 11. Plan 100 is then refused for an order row that
        // already has a plan, and also for box to pcs with the conversion data removed.
        s.getJSONObject("data").getJSONArray("sfc_manftech").add(JSON.parseObject("{\"id\": 300, \"mftentryseq\": {\"id\": 11}}"));
        assertEquals(List.of("生产工单行号已存在工序计划。", "工艺路线表头单位:box和物料基本单位:pcs不存在单位换算关系，保存失败。"),
                errors(Scenarios.run(s), 100));
    }

    @Test
    void submitChecksActivityQuantityAndOperationOrg() {
        JSONObject s = Scenarios.read("plan-submit.json");
        JSONObject opr = row(bill(s, "sfc_manftech", 100), "oprentryentity");
        opr.put("oprorg", JSON.parseObject("{\"id\": 2}"));
        // oprorg 2 on the first row gives the org message, and actqty 0 on its first activity row
        // gives the quantity message.
        row(opr, "actsubentryentity").put("actqty", 0);
        String org = "工序序列[1]下工序[10]加工类型不为内协加工，加工组织需与表头生产组织一致，请修改。";
        assertEquals(List.of(org, "工序序列[1]下工序[10]工序活动-计划子分录第[1]行“基本数量”需要大于0。"), errors(Scenarios.run(s), 100));
        // the work center does not require a basic quantity for the activity
        row(bill(s, "bd_workcenter", 60), "activityentity").put("isbasicqtyrequired", false);
        // With isbasicqtyrequired off on work center 60, the quantity message goes and only the
        // org message remains.
        assertEquals(List.of(org), errors(Scenarios.run(s), 100));
        // Turning overlap on with an overlap quantity of 0 adds the overlap message after the org
        // message.
        opr.fluentPut("oprisprocessoverlap", true).fluentPut("oprminoverlaptime", 1).put("oproverlapqty", 0);
        assertEquals(List.of(org, "“工序序列”[1]下工序[10]已勾选了是否工序重叠,“重叠批量”必须大于0。"), errors(Scenarios.run(s), 100));
    }

    @Test
    void auditAndUnauditCheckTheOrderRow() {
        JSONObject s = Scenarios.read("plan-audit.json");
        s.getJSONObject("call").put("option", JSON.parseObject("{\"autoAudit\": \"true\"}"));
        row(bill(s, "pom_mftorder", 2), "treeentryentity").put("bizstatus", "B");
        assertEquals(List.of("生产工单[MO-002]第[1]行的业务状态不为正常，不允许审核。"), Scenarios.messages(Scenarios.run(s)));
        // s is replaced by a fresh unaudit scenario, so none of the audit edits carry over.
        s = Scenarios.read("plan-unaudit.json");
        // With ismanufetchchange on plan 100's transaction type, the unaudit gets a second refusal
        // after the biz status one.
        bill(s, "sfc_manftech", 100).getJSONObject("transactiontype").put("ismanufetchchange", true);
        row(bill(s, "pom_mftorder", 1), "treeentryentity").put("bizstatus", "B");
        assertEquals(List.of("生产工单[MO-001]第[1]行的业务状态不为正常，不允许反审核。",
                "生产事务类型启用工序计划变更且生产工单计划状态为下达，工序计划不允许反审核。"), errors(Scenarios.run(s), 100));
    }
}
