/* Stand-in of the datasqill server (a server that commands other machines; not rebuilt): the commands of
   batches and runs, computed from the request and the repository rows. */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.controlrun.ControlRunRequestPayload;
import de.galvevel.datasqill.entity.runelements.CyclicActionElement;
import de.galvevel.datasqill.entity.runelements.RunElement;
import de.galvevel.datasqill.entity.runelements.RunElementsRequestPayload;
import de.galvevel.datasqill.entity.runelements.RunElementsResponsePayload;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;

/**
 * RUN_ELEMENTS and CONTROL_RUN. The stand-in runs no SQL on other machines: a run is recorded in SQTS_BATCH_INSTANCE
 * and SQTS_QUEUE with every queued action finished at once (DONE), except the batch elements with start mode
 * 'K' (SKIPPED) and 'H' (HALTED, the run stays running until they are released or skipped).
 * The context actions offered for runs and queue entries (views VW_SQTS_GUI_BATCH_INSTANCE_ACT and
 * VW_SQTS_GUI_ACTION_QUEUE_ACT) are "Cancel Run" and "Restart Run" for a batch instance, "Release Action",
 * "Skip Action" and "Restart Action" for a queue entry; CONTROL_RUN tells the kind of id from the action name.
 */
final class RunCommands {

    private static final String LAYER = "datasqill server stand-in";

    private RunCommands() {
    }

    static void register(Map<ServerCommand, DatasqillServerStandIn.Handler> handlers) {
        handlers.put(ServerCommand.RUN_ELEMENTS, RunCommands::runElements);
        handlers.put(ServerCommand.CONTROL_RUN, RunCommands::controlRun);
    }

    /** An action to run: its sheet, the batch it came from, its start mode and priority. */
    private record QueuedAction(long actionId, String actionName, long sheetId, String sheetName, Long batchId,
            String batchName, String startMode, long priority) {
    }

    // ================================================================================================
    // RUN_ELEMENTS
    // ================================================================================================

    /**
     * RUN_ELEMENTS: expands the elements into actions, checks the cycles between the actions (an action depends on
     * the actions that write an object it reads) and between the batch dependencies, estimates the duration from
     * the finished runs of the actions and, unless it only validates or cycles were found, records the run.
     */
    private static Object runElements(ServerRequest request, Connection conn) throws Exception {
        RunElementsRequestPayload payload = request.getPayload(RunElementsRequestPayload.class);
        if (payload == null || payload.getRunElements() == null || payload.getRunElements().isEmpty()) {
            throw DatasqillServerStandIn.illegalPayload("RUN_ELEMENTS", "runElements are required");
        }
        Map<Long, QueuedAction> actions = new LinkedHashMap<>();
        Set<Long> batches = new LinkedHashSet<>();
        for (RunElement element : payload.getRunElements()) {
            if (element.getElementType() == null || element.getElementId() == null) {
                throw DatasqillServerStandIn.illegalPayload("RUN_ELEMENTS", "elementType and elementId are required");
            }
            expand(conn, element.getElementType(), element.getElementId(), null, null, "N", 0, actions, batches);
        }
        Map<Long, Set<Long>> dependsOn = actionDependencies(conn, actions.keySet());
        Set<List<CyclicActionElement>> cycles = new LinkedHashSet<>();
        for (List<Long> cycle : cycles(dependsOn)) {
            List<CyclicActionElement> elements = new ArrayList<>();
            for (Long id : cycle) {
                QueuedAction action = actions.get(id);
                CyclicActionElement element = new CyclicActionElement();
                element.setActionId(id);
                element.setActionName(action.actionName());
                element.setSheetId(action.sheetId());
                element.setSheetName(action.sheetName());
                element.setBatchId(action.batchId());
                element.setBatchName(action.batchName());
                elements.add(element);
            }
            cycles.add(elements);
        }
        for (List<Long> cycle : cycles(batchDependencies(conn, batches))) {
            List<CyclicActionElement> elements = new ArrayList<>();
            for (Long id : cycle) {
                CyclicActionElement element = new CyclicActionElement();
                element.setBatchId(id);
                element.setBatchName(batchName(conn, id));
                elements.add(element);
            }
            cycles.add(elements);
        }
        RunElementsResponsePayload response = new RunElementsResponsePayload();
        response.setCyclicActionElements(cycles);
        response.setEstimatedDuration(estimatedDuration(conn, actions.keySet()));
        response.setBatchInstanceId(0L);
        if (!payload.isValidateOnly() && cycles.isEmpty()) {
            RunElement first = payload.getRunElements().get(0);
            Long batchId = payload.getRunElements().size() == 1 && "B".equals(first.getElementType())
                    ? first.getElementId() : null;
            response.setBatchInstanceId(recordRun(conn, payload, batchId, order(actions, dependsOn)));
        }
        return response;
    }

    /** Adds the actions of an element (action, sheet, folder with its subfolders, batch) in their order. */
    private static void expand(Connection conn, String type, long id, Long batchId, String batchName,
            String startMode, long priority, Map<Long, QueuedAction> actions, Set<Long> batches) throws SQLException, DatasqillException {
        switch (type) {
            case "A", "S" -> {
                String sql = """
                        SELECT a.SQTS_ACTION_ID, a.ACTION_NAME, g.SQTS_DIAGRAM_GROUP_ID, g.SQTS_DIAGRAM_GROUP_NAME
                          FROM VV_SQTS_ACTION a JOIN VV_SQTS_DIAGRAM_GROUP g ON g.SQTS_DIAGRAM_GROUP_ID = a.SQTS_DIAGRAM_GROUP_ID
                        """ + " WHERE " + ("A".equals(type) ? "a.SQTS_ACTION_ID" : "a.SQTS_DIAGRAM_GROUP_ID")
                        + " = ? ORDER BY a.SQTS_ACTION_ID";
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setLong(1, id);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            actions.putIfAbsent(rs.getLong(1), new QueuedAction(rs.getLong(1), rs.getString(2),
                                    rs.getLong(3), rs.getString(4), batchId, batchName, startMode, priority));
                        }
                    }
                }
            }
            case "F" -> {
                for (long sheetId : ids(conn, "SELECT SQTS_DIAGRAM_GROUP_ID FROM VV_SQTS_DIAGRAM_GROUP"
                        + " WHERE SQTS_DIAGRAM_FOLDER_ID = ? ORDER BY SQTS_DIAGRAM_GROUP_ORDER, SQTS_DIAGRAM_GROUP_ID", id)) {
                    expand(conn, "S", sheetId, batchId, batchName, startMode, priority, actions, batches);
                }
                for (long folderId : ids(conn, "SELECT SQTS_DIAGRAM_FOLDER_ID FROM VV_SQTS_DIAGRAM_FOLDER"
                        + " WHERE SQTS_PARENT_DIAGRAM_FOLDER_ID = ? ORDER BY SQTS_DIAGRAM_FOLDER_ORDER, SQTS_DIAGRAM_FOLDER_ID",
                        id)) {
                    expand(conn, "F", folderId, batchId, batchName, startMode, priority, actions, batches);
                }
            }
            case "B" -> {
                if (!batches.add(id)) {
                    return;
                }
                String name = batchName(conn, id);
                if (name == null) {
                    throw new DatasqillException(DatasqillErrorID.ERR_OBJECT_NOT_FOUND, LAYER, "RUN_ELEMENTS",
                            "RunCommands.expand", "No batch " + id, null);
                }
                try (PreparedStatement ps = conn.prepareStatement("SELECT ELEMENT_TYPE, ELEMENT_ID, START_MODE, PRIORITY"
                        + " FROM VV_SQTS_BATCH_ELEMENT WHERE SQTS_BATCH_ID = ? ORDER BY PRIORITY, ELEMENT_TYPE, ELEMENT_ID")) {
                    ps.setLong(1, id);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            expand(conn, rs.getString(1), rs.getLong(2), id, name,
                                    rs.getString(3) == null ? "N" : rs.getString(3), rs.getLong(4), actions, batches);
                        }
                    }
                }
            }
            default -> throw DatasqillServerStandIn.illegalPayload("RUN_ELEMENTS", "Unknown element type " + type);
        }
    }

    private static List<Long> ids(Connection conn, String sql, long id) throws SQLException {
        List<Long> ids = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
            }
        }
        return ids;
    }

    private static String batchName(Connection conn, long batchId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT BATCH_NAME FROM VV_SQTS_BATCH WHERE SQTS_BATCH_ID = ?")) {
            ps.setLong(1, batchId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** For each action to run: the actions to run that write an object it reads. */
    private static Map<Long, Set<Long>> actionDependencies(Connection conn, Set<Long> actionIds) throws SQLException {
        Map<Long, Set<Long>> dependsOn = new LinkedHashMap<>();
        actionIds.forEach(id -> dependsOn.put(id, new LinkedHashSet<>()));
        try (PreparedStatement ps = conn.prepareStatement("""
                SELECT s.SQTS_ACTION_ID, t.SQTS_ACTION_ID
                  FROM VV_SQTS_ACTION_SOURCE s JOIN VV_SQTS_ACTION_TARGET t ON t.SQTS_OBJECT_ID = s.SQTS_OBJECT_ID
                """); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                if (actionIds.contains(rs.getLong(1)) && actionIds.contains(rs.getLong(2))) {
                    dependsOn.get(rs.getLong(1)).add(rs.getLong(2));
                }
            }
        }
        return dependsOn;
    }

    /** For the batches to run and the batches they depend on: their prior batches. */
    private static Map<Long, Set<Long>> batchDependencies(Connection conn, Set<Long> batchIds) throws SQLException {
        Map<Long, Set<Long>> all = new HashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT SQTS_BATCH_ID, SQTS_BATCH_ID_PRIOR FROM VV_SQTS_BATCH_DEPENDENCY ORDER BY 1, 2");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                all.computeIfAbsent(rs.getLong(1), _ -> new LinkedHashSet<>()).add(rs.getLong(2));
            }
        }
        Map<Long, Set<Long>> reachable = new LinkedHashMap<>();
        Deque<Long> todo = new ArrayDeque<>(batchIds);
        while (!todo.isEmpty()) {
            Long id = todo.pop();
            if (!reachable.containsKey(id)) {
                reachable.put(id, all.getOrDefault(id, Set.of()));
                todo.addAll(reachable.get(id));
            }
        }
        return reachable;
    }

    /** One cycle (as a path of nodes) per strongly connected component with a cycle (Tarjan). */
    private static List<List<Long>> cycles(Map<Long, Set<Long>> graph) {
        Map<Long, Integer> index = new HashMap<>();
        Map<Long, Integer> low = new HashMap<>();
        Deque<Long> stack = new ArrayDeque<>();
        Set<Long> onStack = new HashSet<>();
        List<Set<Long>> components = new ArrayList<>();
        for (Long node : graph.keySet()) {
            if (!index.containsKey(node)) {
                strongConnect(node, graph, index, low, stack, onStack, components);
            }
        }
        List<List<Long>> cycles = new ArrayList<>();
        for (Set<Long> component : components) {
            Long start = component.stream().min(Long::compare).orElseThrow();
            if (component.size() == 1 && !graph.getOrDefault(start, Set.of()).contains(start)) {
                continue;
            }
            // shortest path from start back to start inside the component
            Map<Long, Long> previous = new HashMap<>();
            Deque<Long> queue = new ArrayDeque<>(List.of(start));
            Long last = null;
            while (last == null && !queue.isEmpty()) {
                Long node = queue.poll();
                for (Long next : graph.getOrDefault(node, Set.of())) {
                    if (next.equals(start)) {
                        last = node;
                        break;
                    }
                    if (component.contains(next) && !previous.containsKey(next)) {
                        previous.put(next, node);
                        queue.add(next);
                    }
                }
            }
            List<Long> cycle = new ArrayList<>();
            for (Long node = last; node != null && !node.equals(start); node = previous.get(node)) {
                cycle.add(0, node);
            }
            cycle.add(0, start);
            cycles.add(cycle);
        }
        return cycles;
    }

    private static void strongConnect(Long node, Map<Long, Set<Long>> graph, Map<Long, Integer> index,
            Map<Long, Integer> low, Deque<Long> stack, Set<Long> onStack, List<Set<Long>> components) {
        index.put(node, index.size());
        low.put(node, index.get(node));
        stack.push(node);
        onStack.add(node);
        for (Long next : graph.getOrDefault(node, Set.of())) {
            if (!index.containsKey(next)) {
                strongConnect(next, graph, index, low, stack, onStack, components);
                low.put(node, Math.min(low.get(node), low.get(next)));
            } else if (onStack.contains(next)) {
                low.put(node, Math.min(low.get(node), index.get(next)));
            }
        }
        if (low.get(node).equals(index.get(node))) {
            Set<Long> component = new LinkedHashSet<>();
            Long member;
            do {
                member = stack.pop();
                onStack.remove(member);
                component.add(member);
            } while (!member.equals(node));
            components.add(component);
        }
    }

    /** The sum of the average durations of the finished queue entries of the actions. */
    private static Duration estimatedDuration(Connection conn, Set<Long> actionIds) throws SQLException {
        Duration total = Duration.ZERO;
        try (PreparedStatement ps = conn.prepareStatement("SELECT AVG(DATEDIFF(MILLISECOND, START_DT, END_DT))"
                + " FROM SQTS_QUEUE WHERE SQTS_ACTION_ID = ? AND STATUS = 'DONE' AND END_DT IS NOT NULL")) {
            for (Long id : actionIds) {
                ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        total = total.plusMillis(rs.getLong(1));
                    }
                }
            }
        }
        return total;
    }

    /** The actions in queue order: after the actions they depend on, else by priority and expansion order. */
    private static List<QueuedAction> order(Map<Long, QueuedAction> actions, Map<Long, Set<Long>> dependsOn) {
        List<QueuedAction> ordered = new ArrayList<>();
        Set<Long> done = new HashSet<>();
        while (ordered.size() < actions.size()) {
            QueuedAction next = null;
            for (QueuedAction action : actions.values()) {
                if (!done.contains(action.actionId()) && done.containsAll(dependsOn.get(action.actionId()))
                        && (next == null || action.priority() < next.priority())) {
                    next = action;
                }
            }
            ordered.add(next);
            done.add(next.actionId());
        }
        return ordered;
    }

    /** Records the batch instance and its queue; returns the batch instance id. */
    private static long recordRun(Connection conn, RunElementsRequestPayload payload, Long batchId,
            List<QueuedAction> queue) throws SQLException {
        long instanceId = nextRunId(conn);
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO SQTS_BATCH_INSTANCE (SQTS_BATCH_INSTANCE_ID,"
                + " BATCH_NAME, SQTS_BATCH_ID, SCHEDULE_DT, START_DT, STATUS, EXECUTION_MODE, INSERT_USER)"
                + " VALUES (?, ?, ?, ?, ?, 'R', 'MANUAL', ?)")) {
            ps.setLong(1, instanceId);
            ps.setString(2, payload.getRunName());
            ps.setObject(3, batchId);
            ps.setTimestamp(4, now);
            ps.setTimestamp(5, now);
            ps.setString(6, payload.getUser());
            ps.executeUpdate();
        }
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO SQTS_QUEUE (SQTS_QUEUE_ID,"
                + " SQTS_BATCH_INSTANCE_ID, SQTS_ACTION_ID, ACTION_NAME, STATUS, START_DT, END_DT, SORT_NO, IS_CURRENT)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, 'Y')")) {
            int sortNo = 0;
            for (QueuedAction action : queue) {
                String status = switch (action.startMode()) {
                    case "K" -> "SKIPPED";
                    case "H" -> "HALTED";
                    default -> "DONE";
                };
                ps.setLong(1, nextRunId(conn));
                ps.setLong(2, instanceId);
                ps.setLong(3, action.actionId());
                ps.setString(4, action.actionName());
                ps.setString(5, status);
                ps.setTimestamp(6, "DONE".equals(status) ? now : null);
                ps.setTimestamp(7, "DONE".equals(status) ? now : null);
                ps.setLong(8, ++sortNo);
                ps.executeUpdate();
            }
        }
        updateInstance(conn, instanceId);
        return instanceId;
    }

    private static long nextRunId(Connection conn) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT NEXT VALUE FOR SQ_SQTS_RUN");
                ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /**
     * Sets the status and statistics of a batch instance from its queue: finished ('F') when no entry waits or is
     * halted, unless it was cancelled ('E').
     */
    private static void updateInstance(Connection conn, long instanceId) throws SQLException {
        Map<String, Integer> counts = new LinkedHashMap<>();
        int total = 0;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT STATUS, COUNT(*) FROM SQTS_QUEUE WHERE SQTS_BATCH_INSTANCE_ID = ? AND IS_CURRENT = 'Y'"
                        + " GROUP BY STATUS ORDER BY STATUS")) {
            ps.setLong(1, instanceId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    counts.put(rs.getString(1), rs.getInt(2));
                    total += rs.getInt(2);
                }
            }
        }
        StringBuilder statistics = new StringBuilder("Actions: " + total);
        counts.forEach((status, count) -> statistics.append('\n').append(status).append(": ").append(count));
        boolean open = counts.containsKey("HALTED") || counts.containsKey("WAITING");
        try (PreparedStatement ps = conn.prepareStatement("UPDATE SQTS_BATCH_INSTANCE SET STATISTICS = ?,"
                + " STATUS = CASE WHEN STATUS = 'E' THEN 'E' WHEN ? THEN 'R' ELSE 'F' END,"
                + " END_DT = CASE WHEN STATUS = 'E' OR ? THEN END_DT ELSE LOCALTIMESTAMP END"
                + " WHERE SQTS_BATCH_INSTANCE_ID = ?")) {
            ps.setString(1, statistics.toString());
            ps.setBoolean(2, open);
            ps.setBoolean(3, open);
            ps.setLong(4, instanceId);
            ps.executeUpdate();
        }
    }

    // ================================================================================================
    // CONTROL_RUN
    // ================================================================================================

    /**
     * CONTROL_RUN: applies a context action. CancelRun and RestartRun take a batch instance id, ReleaseAction,
     * SkipAction and RestartAction a queue id. The action must be enabled for the current state.
     */
    private static Object controlRun(ServerRequest request, Connection conn) throws Exception {
        ControlRunRequestPayload payload = request.getPayload(ControlRunRequestPayload.class);
        if (payload == null || payload.getGuiAction() == null || payload.getId() == null) {
            throw DatasqillServerStandIn.illegalPayload("CONTROL_RUN", "guiAction and id are required");
        }
        long id = payload.getId();
        boolean onInstance = payload.getGuiAction().endsWith("Run");
        String view = onInstance
                ? "VW_SQTS_GUI_BATCH_INSTANCE_ACT WHERE SQTS_BATCH_INSTANCE_ID = ?"
                : "VW_SQTS_GUI_ACTION_QUEUE_ACT WHERE SQTS_QUEUE_ID = ?";
        try (PreparedStatement ps = conn.prepareStatement("SELECT CONF_IS_ENABLED FROM " + view
                + " AND REPLACE(GUI_ACTION, ' ', '') = ?")) {
            ps.setLong(1, id);
            ps.setString(2, payload.getGuiAction());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new DatasqillException(DatasqillErrorID.ERR_OBJECT_NOT_FOUND, LAYER, "CONTROL_RUN",
                            "RunCommands.controlRun", "No action " + payload.getGuiAction() + " for " + id, null);
                }
                if (!"Y".equals(rs.getString(1))) {
                    throw DatasqillServerStandIn.illegalPayload("CONTROL_RUN",
                            payload.getGuiAction() + " is not possible now for " + id);
                }
            }
        }
        String update = switch (payload.getGuiAction()) {
            case "CancelRun" -> "UPDATE SQTS_QUEUE SET STATUS = 'SKIPPED' WHERE SQTS_BATCH_INSTANCE_ID = ?"
                    + " AND STATUS IN ('WAITING', 'HALTED') AND IS_CURRENT = 'Y'";
            case "RestartRun" -> "UPDATE SQTS_QUEUE SET STATUS = 'DONE', START_DT = LOCALTIMESTAMP,"
                    + " END_DT = LOCALTIMESTAMP WHERE SQTS_BATCH_INSTANCE_ID = ? AND STATUS <> 'SKIPPED'"
                    + " AND IS_CURRENT = 'Y'";
            case "ReleaseAction", "RestartAction" -> "UPDATE SQTS_QUEUE SET STATUS = 'DONE', START_DT = LOCALTIMESTAMP,"
                    + " END_DT = LOCALTIMESTAMP WHERE SQTS_QUEUE_ID = ?";
            case "SkipAction" -> "UPDATE SQTS_QUEUE SET STATUS = 'SKIPPED' WHERE SQTS_QUEUE_ID = ?";
            default -> throw DatasqillServerStandIn.illegalPayload("CONTROL_RUN",
                    "Unknown action " + payload.getGuiAction());
        };
        if (payload.getGuiAction().startsWith("Restart")) {
            // the execution before the restart stays as history
            try (PreparedStatement ps = conn.prepareStatement("SELECT SQTS_QUEUE_ID FROM SQTS_QUEUE WHERE "
                    + (onInstance ? "SQTS_BATCH_INSTANCE_ID" : "SQTS_QUEUE_ID") + " = ? AND IS_CURRENT = 'Y'"
                    + " AND STATUS <> 'SKIPPED'"); PreparedStatement insert = conn.prepareStatement("INSERT INTO"
                    + " SQTS_QUEUE (SQTS_QUEUE_ID, SQTS_BATCH_INSTANCE_ID, SQTS_ACTION_ID, ACTION_NAME, STATUS,"
                    + " START_DT, END_DT, IS_CURRENT, SORT_NO) SELECT ?, SQTS_BATCH_INSTANCE_ID, SQTS_ACTION_ID,"
                    + " ACTION_NAME, STATUS, START_DT, END_DT, 'N', SORT_NO FROM SQTS_QUEUE WHERE SQTS_QUEUE_ID = ?")) {
                ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        insert.setLong(1, nextRunId(conn));
                        insert.setLong(2, rs.getLong(1));
                        insert.executeUpdate();
                    }
                }
            }
        }
        try (PreparedStatement ps = conn.prepareStatement(update)) {
            ps.setLong(1, id);
            ps.executeUpdate();
        }
        long instanceId = onInstance ? id : ids(conn,
                "SELECT SQTS_BATCH_INSTANCE_ID FROM SQTS_QUEUE WHERE SQTS_QUEUE_ID = ?", id).get(0);
        if (onInstance) {
            try (PreparedStatement ps = conn.prepareStatement("UPDATE SQTS_BATCH_INSTANCE SET "
                    + ("CancelRun".equals(payload.getGuiAction())
                            ? "STATUS = 'E', STATUS_TEXT = 'Cancelled by ' || ?, END_DT = LOCALTIMESTAMP"
                            : "STATUS = 'R', STATUS_TEXT = 'Restarted by ' || ?, END_DT = NULL")
                    + " WHERE SQTS_BATCH_INSTANCE_ID = ?")) {
                ps.setString(1, payload.getUser());
                ps.setLong(2, instanceId);
                ps.executeUpdate();
            }
        }
        updateInstance(conn, instanceId);
        return null;
    }
}
