// Small working replacement of another app's class for this project: the project app's milestone
// nodes of process groups, read from stored milestone records (entity fmm_milepost: project,
// processgroup, nodetype "pre"/"post", planstartdate).
package kd.mmc.fmm.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProjectPhaseMilepostService {

    public static final String ENTITY = "fmm_milepost";

    /**
     * Per requested process group id: "premilepostnodes" and "postmilepostnodes", the group's
     * milestone nodes of the given projects, earliest planstartdate first (nodes without a date
     * last). Each node is a map of id, project, processgroup, nodetype and planstartdate.
     */
    public Map<Long, Map<String, List>> getProjectPhaseMilepost(List projectIds, List processGroupIds, Object ignored) {
        Map<Long, Map<String, List>> result = new LinkedHashMap<>(16);
        Set<Long> groups = toLongs(processGroupIds);
        Set<Long> projects = toLongs(projectIds);
        if (groups.isEmpty()) {
            return result;
        }
        Map<Long, List<Map<String, Object>>> pre = new HashMap<>(16);
        Map<Long, List<Map<String, Object>>> post = new HashMap<>(16);
        if (!projects.isEmpty()) {
            DynamicObject[] nodes = BusinessDataServiceHelper.load(ENTITY, "id,project,processgroup,nodetype,planstartdate",
                    new QFilter[]{new QFilter("processgroup", "in", groups), new QFilter("project", "in", projects)});
            for (DynamicObject node : nodes) {
                DynamicObject group = node.getDynamicObject("processgroup");
                DynamicObject project = node.getDynamicObject("project");
                if (group == null || project == null || !groups.contains(group.getLong("id"))
                        || !projects.contains(project.getLong("id"))) {
                    continue;
                }
                Map<String, Object> item = new HashMap<>(8);
                item.put("id", node.getPkValue());
                item.put("project", project.getPkValue());
                item.put("processgroup", group.getPkValue());
                item.put("nodetype", node.getString("nodetype"));
                item.put("planstartdate", node.getDate("planstartdate"));
                if ("pre".equalsIgnoreCase(node.getString("nodetype"))) {
                    pre.computeIfAbsent(group.getLong("id"), k -> new ArrayList<>()).add(item);
                } else if ("post".equalsIgnoreCase(node.getString("nodetype"))) {
                    post.computeIfAbsent(group.getLong("id"), k -> new ArrayList<>()).add(item);
                }
            }
        }
        Comparator<Map<String, Object>> byDate = Comparator.comparing(x -> (Date) x.get("planstartdate"),
                Comparator.nullsLast(Comparator.naturalOrder()));
        for (Long group : groups) {
            List<Map<String, Object>> preNodes = pre.getOrDefault(group, new ArrayList<>());
            List<Map<String, Object>> postNodes = post.getOrDefault(group, new ArrayList<>());
            preNodes.sort(byDate);
            postNodes.sort(byDate);
            Map<String, List> nodes = new HashMap<>(2);
            nodes.put("premilepostnodes", preNodes);
            nodes.put("postmilepostnodes", postNodes);
            result.put(group, nodes);
        }
        return result;
    }

    private static Set<Long> toLongs(List values) {
        Set<Long> result = new LinkedHashSet<>();
        if (values == null) {
            return result;
        }
        for (Object value : values) {
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (value != null && !value.toString().trim().isEmpty()) {
                result.add(new BigDecimal(value.toString().trim()).longValue());
            }
        }
        return result;
    }
}
