/*
 * Runs the change bill validators through Scenarios, one JSON scenario per check, and compares the
 * messages and the pks that still succeed. The checks cover data, conflicts, status, operation
 * numbers, downstream bills and deletes. Variant tests read a scenario, edit a change bill or its
 * operation rows in place, then run it. bill picks a change bill by array index in
 * data.sfc_xmanftech, not by id. opr adds a row index within that bill's oprentryentity.
 */
package kd.mmc.sfc.opplugin.xmanuftech;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import example.Scenarios;

/** The change bill validators, run through the operation pipeline. */
class XManuFtechValidatorTest {

    private static JSONObject bill(JSONObject scenario, int index) {
        return scenario.getJSONObject("data").getJSONArray("sfc_xmanftech").getJSONObject(index);
    }

    private static JSONObject opr(JSONObject scenario, int index, int row) {
        return bill(scenario, index).getJSONArray("oprentryentity").getJSONObject(row);
    }

    @Test
    void dataValidatorChecksActivityQuantityWhereTheWorkCenterRequiresIt() {
        JSONObject result = Scenarios.run("xm-data.json");
        // Only 900 passes; the other bill fails on activity row 2 of operation 20.
        assertEquals(List.of("工序序列[0]下工序[20]工序活动-计划子分录第[2]行“基本数量”需要大于0。"), Scenarios.messages(result));
        assertEquals("[900]", result.getString("successPkIds"));
    }

    @Test
    void dataValidatorNamesTheSequenceAndChecksInternalCoopOrgs() {
        JSONObject scenario = Scenarios.read("xm-data.json");
        // Setting activity row 2's actqty to 1 removes that message, so the list below holds only
        // the new faults.
        opr(scenario, 1, 0).getJSONArray("actsubentryentity").getJSONObject(1).put("actqty", 1);
        // machiningtype 1003 on this row produces the internal-coop org message.
        opr(scenario, 1, 0).put("machiningtype", "1003");
        // The added sequence 1 has no operations, no parallel relation, and processinput 10 below
        // processoutput 20, which gives the first three messages.
        bill(scenario, 1).getJSONArray("proentryentity").add(JSONObject.parseObject(
                "{\"processseq\":\"1\",\"processseqname\":\"P\",\"processoutput\":\"20\",\"processinput\":\"10\"}"));
        assertEquals(List.of("“工序序列”分录序列[1],至少需要录入一条“工序”。",
                "“工序序列”分录序列[1],“并行关系”不能为空。",
                "工序序列分录序列[1],“转入工序”不能小于“转出工序”。",
                "工序序列[0]下工序[20]加工类型为内协加工，加工组织不能与表头生产组织一致，请修改。"),
                Scenarios.messages(Scenarios.run(scenario)));
        // With isFromAudit, both bills pass despite the faults above.
        scenario.getJSONObject("call").put("option", JSONObject.parseObject("{\"isFromAudit\":\"true\"}"));
        assertEquals("[900, 901]", Scenarios.run(scenario).getString("successPkIds"));
    }

    @Test
    void conflictValidatorRefusesRowsCitedByAnotherUnauditedChangeBill() {
        JSONObject result = Scenarios.run("xm-conflict.json");
        // 301 passes, and the other bill is refused for its second row.
        assertEquals(List.of("第2行对应的工序计划分录存在未审核的工序计划变更单。"), Scenarios.messages(result));
        assertEquals("[301]", result.getString("successPkIds"));
    }

    @Test
    void statusValidatorRefusesDeletingAReleasedRow() {
        JSONObject result = Scenarios.run("xm-status.json");
        assertEquals(List.of("“工序序列”[0]下工序[20]为下达不支持删除变更。"), Scenarios.messages(result));
        assertEquals("[400]", result.getString("successPkIds"));
    }

    @Test
    void statusValidatorChecksPlanRowAndOrderRowStatus() {
        JSONObject scenario = Scenarios.read("xm-status.json");
        // Row 1 now points at plan row 103 and row 2 at order row 502, and each fails its own
        // status check. pks limits the run to bill 400.
        opr(scenario, 0, 0).put("oprentryid", JSONObject.parseObject("{\"id\":103}"));
        opr(scenario, 0, 1).put("oprorderentryid", JSONObject.parseObject("{\"id\":502}"));
        scenario.getJSONObject("call").put("pks", List.of(400));
        assertEquals(List.of("工序计划变更单XM-1第1行分录对应的工序计划行，不满足工序状态等于创建/计划/计划确认/下达，非作废。",
                "工序计划变更单XM-1第2行分录对应的生产工单行，不满足计划状态等于下达或业务状态等于正常。"),
                Scenarios.messages(Scenarios.run(scenario)));
    }

    @Test
    void oprNoValidatorRefusesASecondInternalCoopOperationInAnOrg() {
        JSONObject result = Scenarios.run("xm-oprno.json");
        // 600 passes, and the other bill has two internal-coop operations in ORG11.
        assertEquals(List.of("加工组织[ORG11]存在多道内协加工工序，请修改加工类型。"), Scenarios.messages(result));
        assertEquals("[600]", result.getString("successPkIds"));
    }

    @Test
    void oprNoValidatorRefusesANewOperationNumberThePlanHas() {
        JSONObject scenario = Scenarios.read("xm-oprno.json");
        // oprno 20 matches an operation number that plan MP-1 already has.
        opr(scenario, 1, 0).put("oprno", "20");
        assertEquals(List.of("“工序序列”[0]下工序[20]与工序计划MP-1的工序号相同。"), Scenarios.messages(Scenarios.run(scenario)));
    }

    @Test
    void oprNoValidatorLeavesOutTheChangedPlanRowAndRowsWithoutOrg() {
        JSONObject scenario = Scenarios.read("xm-oprno.json");
        // As change type B on plan row 102, the row keeps number 20 without a clash. Plan row 103,
        // added with machiningtype 1003 and no org, is not counted, so both bills pass.
        opr(scenario, 1, 0).fluentPut("oprchangetype", "B").fluentPut("oprno", "20").put("oprentryid", JSONObject.parseObject("{\"id\":102}"));
        scenario.getJSONObject("data").getJSONArray("sfc_manftech").getJSONObject(0).getJSONArray("oprentryentity")
                .add(JSONObject.parseObject("{\"id\":103,\"oprparent\":\"0\",\"oprno\":\"50\",\"machiningtype\":\"1003\"}"));
        assertEquals("[600, 601]", Scenarios.run(scenario).getString("successPkIds"));
    }

    @Test
    void isPushValidatorRefusesRowsWithDownstreamBills() {
        JSONObject result = Scenarios.run("xm-ispush.json");
        assertEquals(List.of("工序计划变更单XM-2,第1行工序存在下游单据工序汇报单,不允许提交。",
                "工序计划变更单XM-2,第2行工序存在下游单据生产领料单,不允许提交。"), Scenarios.messages(result));
        assertEquals("[700]", result.getString("successPkIds"));
    }

    @Test
    void isPushValidatorIgnoresDownstreamBillsItDoesNotList() {
        // A change bill pushed from the plan carries the plan row as its source.
        JSONObject scenario = Scenarios.read("xm-ispush.json");
        // With plan row 102 as its source, row 1 leaves successPkIds at [700].
        opr(scenario, 0, 0).fluentPut("srcbillentity", "sfc_manftech").put("srcbillentryid", 102);
        assertEquals("[700]", Scenarios.run(scenario).getString("successPkIds"));
    }

    @Test
    void deleteValidatorRefusesEmptyingASequence() {
        // This scenario is loaded by its full resource path.
        JSONObject result = Scenarios.run("example/scenarios/xmanuftech-delete.json");
        assertEquals(List.of("“工序序列”[1]下工序[10]删除会清空工序分录不支持删除变更。"), Scenarios.messages(result));
        assertEquals("[201]", result.getString("successPkIds"));
    }

    @Test
    void deleteValidatorCountsTheDeletedRowsOfEachSequence() {
        JSONObject scenario = Scenarios.read("example/scenarios/xmanuftech-delete.json");
        // Row 2 deletes operation 10 of sequence 0, which is plan row 101.
        bill(scenario, 0).getJSONArray("oprentryentity").add(JSONObject.parseObject("{\"seq\":2,\"oprchangetype\":\"C\","
                + "\"oprparent\":\"0\",\"oprno\":\"10\",\"oprentryid\":{\"id\":101},\"oprmanftechid\":{\"id\":100}}"));
        // a row added to the emptied sequence gets no message of its own
        bill(scenario, 0).getJSONArray("oprentryentity").add(JSONObject.parseObject("{\"seq\":3,\"oprchangetype\":\"A\","
                + "\"oprparent\":\"1\",\"oprno\":\"20\",\"oprmanftechid\":{\"id\":100}}"));
        assertEquals(List.of("“工序序列”[1]下工序[10]删除会清空工序分录不支持删除变更。"), Scenarios.messages(Scenarios.run(scenario)));
        // Row 103 of sequence 1 is only modified now, and sequence 0 keeps row 102.
        opr(scenario, 0, 0).put("oprchangetype", "B");
        assertEquals("[200, 201]", Scenarios.run(scenario).getString("successPkIds"));
    }
}
