// Small working replacement of another app's class for this project: the project app's milestone
// nodes of process groups, read from stored milestone records (entity fmm_milepost: project,
// processgroup, nodetype "pre"/"post", planstartdate).
package kd.mmc.fmm.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProjectPhaseMilepostService {

    /**
     * Per requested process group id: "premilepostnodes" and "postmilepostnodes", the group's
     * milestone nodes of the given projects, earliest planstartdate first (nodes without a date
     * last). Each node is a map of id, project, processgroup, nodetype and planstartdate.
     */
    public Map<Long, Map<String, List>> getProjectPhaseMilepost(List projectIds, List processGroupIds, Object ignored) {
        Map<Long, Map<String, List>> result = new LinkedHashMap<>(16);
        for (Object group : processGroupIds) {
            Map<String, List> lists = new HashMap<>(2);
            lists.put("premilepostnodes", new ArrayList<>());
            lists.put("postmilepostnodes", new ArrayList<>());
            result.put((Long) group, lists);
        }
        DynamicObject[] nodes = BusinessDataServiceHelper.load("fmm_milepost",
                "id,project,processgroup,nodetype,planstartdate", new QFilter[]{
                        new QFilter("processgroup", "in", processGroupIds), new QFilter("project", "in", projectIds)});
        Arrays.sort(nodes, Comparator.comparing((DynamicObject x) -> x.getDate("planstartdate"),
                Comparator.nullsLast(Comparator.naturalOrder())));
        for (DynamicObject node : nodes) {
            // nodetype "pre" or "post" names the list; other types are left out.
            List list = result.get(node.getDynamicObject("processgroup").getLong("id")).get(node.getString("nodetype") + "milepostnodes");
            if (list != null) {
                Map<String, Object> item = new HashMap<>(8);
                item.put("id", node.getPkValue());
                item.put("project", node.getDynamicObject("project").getLong("id"));
                item.put("processgroup", node.getDynamicObject("processgroup").getLong("id"));
                item.put("nodetype", node.getString("nodetype"));
                item.put("planstartdate", node.getDate("planstartdate"));
                list.add(item);
            }
        }
        return result;
    }
}
