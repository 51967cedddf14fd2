/*
 * Runs row_start on plans whose transaction type has back-flush on, and checks the issue bills
 * written to im_mdc_mftproorder. It then runs unbackflush to remove those bills. issuedRows
 * flattens the billentry rows of every issue bill into their srcbillentryid, so an empty list
 * means nothing was issued. Refuse is registered by class name as an unaudit validator on the
 * issue bill, which makes the reverse fail. In the unbackflush tests that do not run the start
 * first, the scenario already holds issue rows 11 and 12.
 */
package kd.mmc.sfc.opplugin.manuftech.backflush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import example.ScenarioRunner;
import example.Scenarios;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.DataStore;

/** Begin-work back-flush on row_start and its reverse on unbackflush. */
class BackFlushTest {

    /**
     * Entity of the issue bills that the start writes and that unbackflush removes.
     */
    static final String ISSUE = "im_mdc_mftproorder";

    /** Stands in for the inventory app refusing to unaudit an issue bill. */
    public static class Refuse extends AbstractValidator {
        @Override
        public void validate() {
            // An error on the first data entity is enough to make the unaudit of the issue bill
            // fail.
            addErrorMessage(getDataEntities()[0], "已被引用");
        }
    }

    static List<Long> issuedRows() {
        return DataStore.all(ISSUE).stream().flatMap(x -> x.getDynamicObjectCollection("billentry").stream())
                .map(x -> x.getLong("srcbillentryid")).collect(Collectors.toList());
    }

    @Test
    void startIssuesFlaggedSelectedRowsAndReportsOrderWithoutComponents() {
        JSONObject result = Scenarios.run("bf-start.json");
        assertEquals(List.of("单据PT-2工序0010：生产工单分录520没有组件清单，不能自动倒冲。"), Scenarios.messages(result));
        // Rows 11 and 12 are issued, even though an order row without a component list is
        // reported.
        assertEquals(List.of(11L, 12L), issuedRows());
        // Second entry of the first issue bill: quantity 8, and the biz time as formatted by
        // DynamicObject.format.
        DynamicObject row = DataStore.all(ISSUE).get(0).getDynamicObjectCollection("billentry").get(1);
        assertEquals(8, row.getBigDecimal("qty").intValue());
        assertEquals("2024-05-07 08:00:00", DynamicObject.format(row.getDate("biztime")));
    }

    @Test
    void startIssuesNothingWithoutBackFlushTypeQuantityOrSelection() {
        JSONObject s = Scenarios.read("bf-start.json");
        // With isbackflush false on the transaction type, the start reports nothing and issues
        // nothing.
        s.getJSONObject("data").getJSONArray("bd_transactiontype").getJSONObject(0).put("isbackflush", false);
        assertTrue(Scenarios.messages(Scenarios.run(s)).isEmpty());
        assertTrue(issuedRows().isEmpty());

        s = Scenarios.read("bf-start.json");
        s.getJSONObject("data").getJSONArray("sfc_manftech").getJSONObject(0).put("baseqty", 0);
        // A zero baseqty on the first plan gives one message and no issue.
        assertEquals(1, Scenarios.messages(Scenarios.run(s)).size());
        assertTrue(issuedRows().isEmpty());

        s = Scenarios.read("bf-start.json");
        // Without validators on the plan and with no selection, the operation still succeeds but
        // issues nothing.
        s.getJSONObject("types").getJSONObject("sfc_manftech").remove("validators");
        s.getJSONObject("call").remove("option");
        assertTrue(Scenarios.run(s).getBooleanValue("success"));
        assertTrue(issuedRows().isEmpty());
    }

    @Test
    void unbackflushRemovesTheIssueBillsOfTheStart() {
        Scenarios.run("bf-start.json");
        assertEquals(List.of(11L, 12L), issuedRows());
        // Runs only the call object of bf-unstart, working on the issue bills that the start left
        // in DataStore.
        JSONObject result = ScenarioRunner.run(Scenarios.read("bf-unstart.json").getJSONObject("call"));
        assertTrue(result.getBooleanValue("success"));
        assertTrue(DataStore.all(ISSUE).isEmpty());
    }

    @Test
    void unbackflushStopsOnEmptyOrUnflushedSelection() {
        JSONObject s = Scenarios.read("bf-unstart.json");
        s.getJSONObject("call").put("option", new JSONObject());
        assertEquals("请选中一行“工序”数据。", Scenarios.run(s).getString("message"));
        // Row 21 is selected but was never flushed, so no pk succeeds and issue rows 11 and 12
        // remain.
        s.getJSONObject("call").put("option", JSON.parse("{operateOption:'[21]'}"));
        JSONObject result = Scenarios.run(s);
        assertEquals("当前所选数据行都未倒冲，不支持反倒冲。", result.getString("message"));
        assertTrue(result.getJSONArray("successPkIds").isEmpty());
        assertEquals(List.of(11L, 12L), issuedRows());
    }

    @Test
    void unbackflushNamesPlanRowWhenUnauditRefused() {
        JSONObject s = Scenarios.read("bf-unstart.json");
        s.getJSONObject("types").put(ISSUE, JSON.parse("{validators:{unaudit:['" + Refuse.class.getName() + "']}}"));
        JSONObject result = Scenarios.run(s);
        assertFalse(result.getBooleanValue("success"));
        // The message nests the plan number, the entry row, the issue bill number and Refuse's
        // text. Issue bill 700 keeps billstatus C.
        assertEquals("PT-1:第[1]行分录反倒冲失败:反审核倒冲领料单BF-PT-1失败：已被引用", result.getString("message"));
        assertEquals("C", DataStore.get(ISSUE, 700L).getString("billstatus"));
    }
}
