/*
 * Saves and submits change bills from xm-saveop.json, then checks the changestatus of plans 100
 * and 110 and the rows of sfc_xmanftechlog. logs renders each log row as
 * srcbillid/xbillid/srcbillversion:xmdjson_tag. One list comparison therefore checks ids, version
 * and change text, in the order DataStore.all returns them.
 */
package kd.mmc.sfc.opplugin.manuftech;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import example.Scenarios;
import kd.bos.orm.DataStore;

/** Save and submit of the change bill mark the plans and write change logs. */
class SFCXManftechSaveOpTest {

    private static List<String> logs() {
        return DataStore.all("sfc_xmanftechlog").stream().map(x -> x.getString("srcbillid") + "/" + x.getString("xbillid")
                + "/" + x.getString("srcbillversion") + ":" + x.getString("xmdjson_tag")).collect(Collectors.toList());
    }

    @Test
    void saveMarksThePlansAndReplacesTheirChangeLogs() {
        assertEquals("[800, 801]", Scenarios.run("xm-saveop.json").getString("successPkIds"));
        assertEquals("B", DataStore.get("sfc_manftech", 100L).getString("changestatus"));
        assertEquals("B", DataStore.get("sfc_manftech", 110L).getString("changestatus"));
        // Plan 100's log for bill 800 now holds the new change text, and the 899 row keeps a null
        // tag. In the submit test the 800 row still holds old.
        assertEquals(List.of("100/899/1:null",
                "100/800/1:qty：旧值[10]，新值[12]；\n工序序列[0]：processseqname：旧值[Main]，新值[Main2]；\n"
                        + "工序序列[0]下工序[10]：headqty：旧值[1]，新值[2]；\n工序序列[0]下工序[30]：新增；\n",
                "110/801/3:工序序列[9]：新增；\n工序序列[0]下工序[10]：删除；\n"), logs());
        // Index 1 is the 100/800 log row, which gets creator admin.
        assertEquals("admin", DataStore.all("sfc_xmanftechlog").get(1).getString("creator.number"));
    }

    @Test
    void submitFromAuditLeavesPlansAndLogsAlone() {
        JSONObject scenario = Scenarios.read("xm-saveop.json");
        scenario.getJSONObject("call").fluentPut("operation", "submit")
                .put("option", JSONObject.parseObject("{\"isFromAudit\":\"true\"}"));
        assertEquals("[800, 801]", Scenarios.run(scenario).getString("successPkIds"));
        assertEquals("A", DataStore.get("sfc_manftech", 100L).getString("changestatus"));
        // With isFromAudit, changestatus stays A and both stored log rows are returned unchanged.
        assertEquals(List.of("100/800/1:old", "100/899/1:null"), logs());
    }
}
