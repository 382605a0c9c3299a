/* Stand-in of the datasqill server (a server that commands other machines; not rebuilt): the commands of
   projects and deployments, computed from the request and the repository rows. */
package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import de.datasqill.entity.deployment.DeploymentMode;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.datasqill.notification.NotificationTopic;
import de.galvevel.datasqill.deployment.DeployProjectRequestPayload;
import de.galvevel.datasqill.deployment.DeploymentEvent;
import de.galvevel.datasqill.deployment.DeploymentEvent.EventCategory;
import de.galvevel.datasqill.deployment.DeploymentInstance;
import de.galvevel.datasqill.deployment.ReadDIsByProjectRequestPayload;
import de.galvevel.datasqill.deployment.ReadDeploymentInstanceEventsRequestPayload;
import de.galvevel.datasqill.entity.editinfo.EditInfo;
import de.galvevel.datasqill.entity.project.ReadProjectElementsByProjectIdRequestPayload;
import de.galvevel.datasqill.entity.project.ReadProjectRequestPayload;
import de.galvevel.datasqill.entity.project.SaveProjectElementsRequestPayload;
import de.galvevel.datasqill.entity.project.SaveProjectRequestPayload;
import de.galvevel.datasqill.json.JsonMapper;
import de.galvevel.datasqill.repository.dsproject.DsProject;
import de.galvevel.datasqill.repository.dsproject.ProjectElement;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;

/**
 * Projects are kept in versions (DATASQILL_PROJECT_VERSION), their element lists as of the time they were saved
 * (DATASQILL_PROJECT_ELEMENT). A deployment is recorded, not run: DEPLOY_PROJECT stores a RUNNING instance and
 * answers its id; a thread then records one event per element of the project (a sheet that no longer exists fails),
 * publishes each on the STOMP endpoint and stores the end state.
 */
final class ProjectCommands {

    private static final Logger LOGGER = Logger.getLogger(ProjectCommands.class.getName());

    private static final String LAYER = "datasqill server stand-in";

    /** Pause between the recorded steps of a deployment, so that clients see it run. */
    static long stepMillis = 600;

    private ProjectCommands() {
    }

    static void register(Map<ServerCommand, DatasqillServerStandIn.Handler> handlers, String password) {
        handlers.put(ServerCommand.READ_PROJECTS, ProjectCommands::readProjects);
        handlers.put(ServerCommand.SAVE_PROJECT, ProjectCommands::saveProject);
        handlers.put(ServerCommand.READ_PROJECT, ProjectCommands::readProject);
        handlers.put(ServerCommand.READ_PROJECT_ELEMENTS_BY_PROJECT_ID, ProjectCommands::readProjectElements);
        handlers.put(ServerCommand.SAVE_PROJECT_ELEMENTS, ProjectCommands::saveProjectElements);
        handlers.put(ServerCommand.READ_DEPLOYMENT_INSTANCES, ProjectCommands::readDeploymentInstances);
        handlers.put(ServerCommand.READ_DEPLOYMENT_INSTANCES_BY_PROJECT, ProjectCommands::readDeploymentInstancesByProject);
        handlers.put(ServerCommand.RUNNING_DEPLOYMENTS, ProjectCommands::runningDeployments);
        handlers.put(ServerCommand.READ_DEPLOYMENT_INSTANCE_EVENTS, ProjectCommands::readDeploymentInstanceEvents);
        handlers.put(ServerCommand.DEPLOY_PROJECT, (request, conn) -> deployProject(request, conn, password));
    }

    private static LocalDateTime now() {
        return LocalDateTime.now().truncatedTo(ChronoUnit.MILLIS);
    }

    private static DatasqillException notFound(String command, String message) {
        return new DatasqillException(DatasqillErrorID.ERR_OBJECT_NOT_FOUND, LAYER, command, "ProjectCommands",
                message, null);
    }

    // ================================================================================================
    // Projects
    // ================================================================================================

    /** READ_PROJECTS: the current version of every project, by name. */
    private static Object readProjects(ServerRequest request, Connection conn) throws SQLException {
        List<DsProject> projects = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT PROJECT_ID FROM DATASQILL_PROJECT_VERSION v"
                + " WHERE VERSION_NO = (SELECT MAX(VERSION_NO) FROM DATASQILL_PROJECT_VERSION w"
                + " WHERE w.PROJECT_ID = v.PROJECT_ID) ORDER BY UPPER(PROJECT_NAME), PROJECT_ID");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                projects.add(project(conn, rs.getLong(1), null));
            }
        }
        return projects;
    }

    /** The version of the project valid at {@code at} (the current one for null), or null. */
    static DsProject project(Connection conn, long projectId, LocalDateTime at) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT PROJECT_NAME, PROJECT_DESCRIPTION, DEPLOYMENT_HINT,"
                + " IS_DELETED FROM DATASQILL_PROJECT_VERSION WHERE PROJECT_ID = ? AND EDIT_DT <= ?"
                + " ORDER BY VERSION_NO DESC FETCH FIRST 1 ROW ONLY")) {
            ps.setLong(1, projectId);
            ps.setTimestamp(2, Timestamp.valueOf(at == null ? LocalDateTime.now().plusYears(1) : at));
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                DsProject project = new DsProject();
                project.setId(projectId);
                project.setProjectName(rs.getString(1));
                project.setProjectDescription(rs.getString(2));
                project.setDeploymentHint(rs.getString(3));
                project.setDeleted("Y".equals(rs.getString(4)));
                return project;
            }
        }
    }

    /** SAVE_PROJECT: a new version of the project (a new project when it has no id yet); answers it. */
    private static Object saveProject(ServerRequest request, Connection conn) throws Exception {
        SaveProjectRequestPayload payload = request.getPayload(SaveProjectRequestPayload.class);
        DsProject project = payload == null ? null : payload.getProject();
        if (project == null || project.getProjectName() == null || project.getProjectName().isBlank()) {
            throw DatasqillServerStandIn.illegalPayload("SAVE_PROJECT", "A project needs a name");
        }
        String name = project.getProjectName().trim();
        Long id = project.getId() == null || project.getId() < 0 ? null : project.getId();
        try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM DATASQILL_PROJECT_VERSION v"
                + " WHERE UPPER(PROJECT_NAME) = UPPER(?) AND PROJECT_ID <> COALESCE(?, -1) AND VERSION_NO ="
                + " (SELECT MAX(VERSION_NO) FROM DATASQILL_PROJECT_VERSION w WHERE w.PROJECT_ID = v.PROJECT_ID)")) {
            ps.setString(1, name);
            ps.setObject(2, id);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                if (rs.getLong(1) > 0) {
                    throw DatasqillServerStandIn.illegalPayload("SAVE_PROJECT",
                            "A project named '" + name + "' exists already");
                }
            }
        }
        int version = 1;
        if (id == null) {
            try (PreparedStatement ps = conn.prepareStatement("SELECT NEXT VALUE FOR SQ_DATASQILL_PROJECT");
                    ResultSet rs = ps.executeQuery()) {
                rs.next();
                id = rs.getLong(1);
            }
        } else {
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT MAX(VERSION_NO) FROM DATASQILL_PROJECT_VERSION WHERE PROJECT_ID = ?")) {
                ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    if (rs.getObject(1) == null) {
                        throw notFound("SAVE_PROJECT", "No project " + id);
                    }
                    version = rs.getInt(1) + 1;
                }
            }
        }
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO DATASQILL_PROJECT_VERSION (PROJECT_ID,"
                + " VERSION_NO, PROJECT_NAME, PROJECT_DESCRIPTION, DEPLOYMENT_HINT, IS_DELETED, EDIT_DT, EDIT_USER)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
            ps.setLong(1, id);
            ps.setInt(2, version);
            ps.setString(3, name);
            ps.setString(4, project.getProjectDescription());
            ps.setString(5, project.getDeploymentHint());
            ps.setString(6, project.isDeleted() ? "Y" : "N");
            ps.setTimestamp(7, Timestamp.valueOf(now()));
            ps.setString(8, conn.getMetaData().getUserName());
            ps.executeUpdate();
        }
        return project(conn, id, null);
    }

    /** READ_PROJECT: the project as of the time asked for (now when none). */
    private static Object readProject(ServerRequest request, Connection conn) throws Exception {
        ReadProjectRequestPayload payload = request.getPayload(ReadProjectRequestPayload.class);
        if (payload == null || payload.getProjectId() == null) {
            throw DatasqillServerStandIn.illegalPayload("READ_PROJECT", "projectId is required");
        }
        DsProject project = project(conn, payload.getProjectId(), payload.getEditTimeStamp());
        if (project == null) {
            throw notFound("READ_PROJECT", "No project " + payload.getProjectId()
                    + (payload.getEditTimeStamp() == null ? "" : " at " + payload.getEditTimeStamp()));
        }
        return project;
    }

    /** EDIT_INFOS of a project: its versions, newest first. */
    static List<EditInfo> editInfos(Connection conn, Long projectId, Integer maxHistory) throws SQLException {
        List<EditInfo> editInfos = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT VERSION_NO, EDIT_DT, EDIT_USER"
                + " FROM DATASQILL_PROJECT_VERSION WHERE PROJECT_ID = ? ORDER BY VERSION_NO DESC")) {
            ps.setObject(1, projectId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next() && (maxHistory == null || editInfos.size() < maxHistory)) {
                    editInfos.add(new EditInfo(rs.getLong(1), rs.getTimestamp(2).toLocalDateTime(), rs.getString(3),
                            editInfos.isEmpty()));
                }
            }
        }
        return editInfos;
    }

    /**
     * READ_PROJECT_ELEMENTS_BY_PROJECT_ID: the element list valid at the time asked for; sheets carry their current
     * name and are deleted when they no longer exist.
     */
    private static Object readProjectElements(ServerRequest request, Connection conn) throws Exception {
        ReadProjectElementsByProjectIdRequestPayload payload =
                request.getPayload(ReadProjectElementsByProjectIdRequestPayload.class);
        if (payload == null || payload.getProjectId() == null) {
            throw DatasqillServerStandIn.illegalPayload("READ_PROJECT_ELEMENTS_BY_PROJECT_ID", "projectId is required");
        }
        return elements(conn, payload.getProjectId(), payload.getEditTimeStamp());
    }

    static List<ProjectElement> elements(Connection conn, long projectId, LocalDateTime at) throws SQLException {
        List<ProjectElement> elements = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT e.ELEMENT_TYPE, e.ELEMENT_ID, e.ELEMENT_NAME,"
                + " e.ELEMENT_DESCRIPTION, e.PREVIOUS_ELEMENT_ID, e.IS_ENABLED, g.SQTS_DIAGRAM_GROUP_NAME,"
                + " g.SQDV_DELETE_FLAG FROM DATASQILL_PROJECT_ELEMENT e"
                + " LEFT JOIN VV_SQTS_DIAGRAM_GROUP g ON e.ELEMENT_TYPE = 'S' AND g.SQTS_DIAGRAM_GROUP_ID = e.ELEMENT_ID"
                + " WHERE e.PROJECT_ID = ? AND e.EDIT_DT = (SELECT MAX(EDIT_DT) FROM DATASQILL_PROJECT_ELEMENT"
                + " WHERE PROJECT_ID = ? AND EDIT_DT <= ?) ORDER BY e.POSITION_NO")) {
            ps.setLong(1, projectId);
            ps.setLong(2, projectId);
            ps.setTimestamp(3, Timestamp.valueOf(at == null ? LocalDateTime.now().plusYears(1) : at));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if ("-".equals(rs.getString(1))) {
                        continue;
                    }
                    ProjectElement element = new ProjectElement();
                    element.setProjectId(projectId);
                    element.setElementType(rs.getString(1));
                    element.setElementId((Long) rs.getObject(2, Long.class));
                    element.setElementName(rs.getString(3));
                    element.setElementDescription(rs.getString(4));
                    element.setPreviousElementId((Long) rs.getObject(5, Long.class));
                    element.setEnabled(rs.getString(6) == null ? null : "Y".equals(rs.getString(6)));
                    if ("S".equals(element.getElementType())) {
                        if (rs.getString(7) != null) {
                            element.setElementName(rs.getString(7));
                        }
                        element.setDeleted(rs.getString(7) == null || "Y".equals(rs.getString(8)));
                    }
                    elements.add(element);
                }
                if (elements.isEmpty() && !saved(conn, projectId, at)) {
                    // a project that never had an element list offers the two options, not enabled
                    elements.add(option(projectId, "F", -1L, 0L));
                    elements.add(option(projectId, "C", -2L, -1L));
                }
            }
        }
        return elements;
    }

    private static boolean saved(Connection conn, long projectId, LocalDateTime at) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COUNT(*) FROM DATASQILL_PROJECT_ELEMENT WHERE PROJECT_ID = ? AND EDIT_DT <= ?")) {
            ps.setLong(1, projectId);
            ps.setTimestamp(2, Timestamp.valueOf(at == null ? LocalDateTime.now().plusYears(1) : at));
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1) > 0;
            }
        }
    }

    private static ProjectElement option(long projectId, String type, long elementId, long previousElementId) {
        ProjectElement element = new ProjectElement();
        element.setProjectId(projectId);
        element.setElementType(type);
        element.setElementId(elementId);
        element.setPreviousElementId(previousElementId);
        element.setEnabled(false);
        return element;
    }

    /** SAVE_PROJECT_ELEMENTS: a new element list of the project, valid from now. */
    private static Object saveProjectElements(ServerRequest request, Connection conn) throws Exception {
        SaveProjectElementsRequestPayload payload = request.getPayload(SaveProjectElementsRequestPayload.class);
        if (payload == null || payload.getProjectId() == null) {
            throw DatasqillServerStandIn.illegalPayload("SAVE_PROJECT_ELEMENTS", "projectId is required");
        }
        if (project(conn, payload.getProjectId(), null) == null) {
            throw notFound("SAVE_PROJECT_ELEMENTS", "No project " + payload.getProjectId());
        }
        Timestamp editTime = Timestamp.valueOf(now());
        List<ProjectElement> elements = payload.getProjectElements() == null ? List.of() : payload.getProjectElements();
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO DATASQILL_PROJECT_ELEMENT (PROJECT_ID, EDIT_DT,"
                + " POSITION_NO, ELEMENT_TYPE, ELEMENT_ID, ELEMENT_NAME, ELEMENT_DESCRIPTION, PREVIOUS_ELEMENT_ID,"
                + " IS_ENABLED) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            int position = 0;
            for (ProjectElement element : elements) {
                if (element.getElementType() == null) {
                    throw DatasqillServerStandIn.illegalPayload("SAVE_PROJECT_ELEMENTS", "elementType is required");
                }
                ps.setLong(1, payload.getProjectId());
                ps.setTimestamp(2, editTime);
                ps.setInt(3, position++);
                ps.setString(4, element.getElementType());
                ps.setObject(5, element.getElementId());
                ps.setString(6, element.getElementName());
                ps.setString(7, element.getElementDescription());
                ps.setObject(8, element.getPreviousElementId());
                ps.setString(9, element.getEnabled() == null ? null : element.getEnabled() ? "Y" : "N");
                ps.addBatch();
            }
            ps.executeBatch();
        }
        if (elements.isEmpty()) {
            // an empty list is a list too: mark it with a row that is no element
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO DATASQILL_PROJECT_ELEMENT (PROJECT_ID,"
                    + " EDIT_DT, POSITION_NO, ELEMENT_TYPE) VALUES (?, ?, -1, '-')")) {
                ps.setLong(1, payload.getProjectId());
                ps.setTimestamp(2, editTime);
                ps.executeUpdate();
            }
        }
        return null;
    }

    // ================================================================================================
    // Deployments
    // ================================================================================================

    private static List<DeploymentInstance> deploymentInstances(Connection conn, Long projectId, String status)
            throws SQLException {
        List<DeploymentInstance> instances = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT DEPLOYMENT_INSTANCE_ID, PROJECT_ID, PROJECT_NAME,"
                + " STATUS, SOURCE_TRANS_DATABASE_ID, TARGET_TRANS_DATABASE_ID, START_DT, END_DT"
                + " FROM DATASQILL_DEPLOYMENT_INSTANCE WHERE PROJECT_ID = COALESCE(?, PROJECT_ID)"
                + " AND STATUS = COALESCE(?, STATUS) ORDER BY START_DT DESC, DEPLOYMENT_INSTANCE_ID DESC")) {
            ps.setObject(1, projectId);
            ps.setString(2, status);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DeploymentInstance instance = new DeploymentInstance();
                    instance.setDeploymentInstanceId(rs.getLong(1));
                    instance.setProjectId(rs.getLong(2));
                    instance.setProjectName(rs.getString(3));
                    instance.setStatus(DeploymentInstance.Status.valueOf(rs.getString(4)));
                    instance.setSourceTransDatabaseId((Long) rs.getObject(5, Long.class));
                    instance.setTargetTransDatabaseId((Long) rs.getObject(6, Long.class));
                    instance.setStartTime(rs.getTimestamp(7).toLocalDateTime());
                    instance.setEndTime(rs.getTimestamp(8) == null ? null : rs.getTimestamp(8).toLocalDateTime());
                    instances.add(instance);
                }
            }
        }
        return instances;
    }

    /** READ_DEPLOYMENT_INSTANCES: all deployment instances, newest first. */
    private static Object readDeploymentInstances(ServerRequest request, Connection conn) throws SQLException {
        return deploymentInstances(conn, null, null);
    }

    /** READ_DEPLOYMENT_INSTANCES_BY_PROJECT: the deployment instances of one project, newest first. */
    private static Object readDeploymentInstancesByProject(ServerRequest request, Connection conn) throws Exception {
        ReadDIsByProjectRequestPayload payload = request.getPayload(ReadDIsByProjectRequestPayload.class);
        if (payload == null || payload.getProjectId() == null) {
            throw DatasqillServerStandIn.illegalPayload("READ_DEPLOYMENT_INSTANCES_BY_PROJECT", "projectId is required");
        }
        return deploymentInstances(conn, payload.getProjectId(), null);
    }

    /** RUNNING_DEPLOYMENTS: the ids of the deployment instances still running. */
    private static Object runningDeployments(ServerRequest request, Connection conn) throws SQLException {
        return deploymentInstances(conn, null, DeploymentInstance.Status.RUNNING.name()).stream()
                .map(DeploymentInstance::getDeploymentInstanceId).toList();
    }

    /** READ_DEPLOYMENT_INSTANCE_EVENTS: the recorded events of a deployment instance, in order. */
    private static Object readDeploymentInstanceEvents(ServerRequest request, Connection conn) throws Exception {
        ReadDeploymentInstanceEventsRequestPayload payload =
                request.getPayload(ReadDeploymentInstanceEventsRequestPayload.class);
        if (payload == null || payload.getDeploymentInstanceId() == null) {
            throw DatasqillServerStandIn.illegalPayload("READ_DEPLOYMENT_INSTANCE_EVENTS",
                    "deploymentInstanceId is required");
        }
        List<DeploymentEvent> events = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT EVENT_CATEGORY, EVENT_TIME, ELEMENT_TYPE, ELEMENT_ID,"
                + " ELEMENT_NAME, MESSAGE, SERVER_STACKTRACE, IS_FAILED FROM DATASQILL_DEPLOYMENT_EVENT"
                + " WHERE DEPLOYMENT_INSTANCE_ID = ? ORDER BY EVENT_NO")) {
            ps.setLong(1, payload.getDeploymentInstanceId());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DeploymentEvent event = event(payload.getDeploymentInstanceId(),
                            EventCategory.valueOf(rs.getString(1)), rs.getString(3), (Long) rs.getObject(4, Long.class),
                            rs.getString(5), rs.getString(6), "Y".equals(rs.getString(8)));
                    event.setEventTime(rs.getTimestamp(2).toLocalDateTime());
                    event.setServerStacktrace(rs.getString(7));
                    events.add(event);
                }
            }
        }
        return events;
    }

    private static DeploymentEvent event(Long instanceId, EventCategory category, String elementType, Long elementId,
            String elementName, String message, boolean failed) {
        DeploymentEvent event = new DeploymentEvent();
        event.setDeploymentInstanceId(instanceId);
        event.setEventCategory(category);
        event.setElementType(elementType);
        event.setElementId(elementId);
        event.setElementName(elementName);
        event.setMessage(message);
        event.setFailed(failed);
        return event;
    }

    private static String environmentName(Connection conn, Long id, String given) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT TRANS_DATABASE_NAME FROM VV_SQTS_TRANS_DATABASE WHERE TRANS_DATABASE_ID = ?")) {
            ps.setObject(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
        }
        throw DatasqillServerStandIn.illegalPayload("DEPLOY_PROJECT", "No environment " + id
                + (given == null ? "" : " (" + given + ")"));
    }

    /**
     * DEPLOY_PROJECT: stores a RUNNING deployment instance of the current project version and answers its id; the
     * deployment itself is recorded afterwards by a thread (see the class comment). Nothing is copied anywhere.
     */
    private static Object deployProject(ServerRequest request, Connection conn, String password) throws Exception {
        DeployProjectRequestPayload payload = request.getPayload(DeployProjectRequestPayload.class);
        if (payload == null || payload.getProjectId() == null || payload.getTargetTransDbId() == null) {
            throw DatasqillServerStandIn.illegalPayload("DEPLOY_PROJECT", "projectId and targetTransDbId are required");
        }
        DsProject project = project(conn, payload.getProjectId(), null);
        if (project == null) {
            throw notFound("DEPLOY_PROJECT", "No project " + payload.getProjectId());
        }
        String target = environmentName(conn, payload.getTargetTransDbId(), payload.getTargetTransDbName());
        String source = payload.getSourceTransDbId() == null ? null
                : environmentName(conn, payload.getSourceTransDbId(), payload.getSourceTransDbName());
        if (payload.getTargetTransDbId().equals(payload.getSourceTransDbId())) {
            throw DatasqillServerStandIn.illegalPayload("DEPLOY_PROJECT", "Source and target are both " + target);
        }
        DeploymentMode mode = payload.getDeploymentMode() == null ? DeploymentMode.NORMAL_RUN
                : payload.getDeploymentMode();
        long id;
        try (PreparedStatement ps = conn.prepareStatement("SELECT NEXT VALUE FOR SQ_DATASQILL_DEPLOYMENT_INSTANCE");
                ResultSet rs = ps.executeQuery()) {
            rs.next();
            id = rs.getLong(1);
        }
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO DATASQILL_DEPLOYMENT_INSTANCE"
                + " (DEPLOYMENT_INSTANCE_ID, PROJECT_ID, PROJECT_NAME, STATUS, DEPLOYMENT_MODE, SOURCE_TRANS_DATABASE_ID,"
                + " TARGET_TRANS_DATABASE_ID, START_DT) VALUES (?, ?, ?, 'RUNNING', ?, ?, ?, ?)")) {
            ps.setLong(1, id);
            ps.setLong(2, project.getId());
            ps.setString(3, project.getProjectName());
            ps.setString(4, mode.name());
            ps.setObject(5, payload.getSourceTransDbId());
            ps.setLong(6, payload.getTargetTransDbId());
            ps.setTimestamp(7, Timestamp.valueOf(now()));
            ps.executeUpdate();
        }

        // what will be recorded: the start, one event per element, the end
        boolean dryRun = mode == DeploymentMode.DRY_RUN;
        List<DeploymentEvent> events = new ArrayList<>();
        events.add(event(id, EventCategory.START, "P", project.getId(), project.getProjectName(),
                "Deployment of project '%s' from %s to %s started (%s)".formatted(project.getProjectName(), source,
                        target, mode), false));
        boolean failed = false;
        for (ProjectElement element : elements(conn, project.getId(), null)) {
            String type = element.getElementType();
            String what = switch (type) {
                case "S" -> "Sheet";
                case "R" -> "Artifact";
                case "B" -> "Batch";
                case "C" -> "Connections";
                case "F" -> "Folders";
                default -> "Element";
            };
            String name = element.getElementName() == null ? what : element.getElementName();
            boolean option = "C".equals(type) || "F".equals(type);
            Long elementId = option ? null : element.getElementId();
            if (Boolean.FALSE.equals(element.getEnabled())) {
                events.add(event(id, EventCategory.LOG, type, elementId, name, what + " skipped: not enabled", false));
            } else if (element.isDeleted()) {
                failed = true;
                DeploymentEvent event = event(id, EventCategory.START, type, elementId, name,
                        what + " '" + name + "' does not exist on " + source, true);
                event.setServerStacktrace("ERR_OBJECT_NOT_FOUND: " + what.toLowerCase() + " " + element.getElementId());
                events.add(event);
            } else {
                events.add(event(id, EventCategory.START, type, elementId, name, (dryRun ? "Would deploy " : "Deployed ")
                        + what.toLowerCase() + (option ? "" : " '" + name + "'") + " to " + target, false));
            }
        }
        events.add(event(id, EventCategory.END_DEPLOYMENT, "P", project.getId(), project.getProjectName(),
                failed ? "Deployment failed" : dryRun ? "Dry run finished, nothing changed" : "Deployment finished",
                failed));
        String jdbcUrl = conn.getMetaData().getURL();
        String user = conn.getMetaData().getUserName();
        Thread thread = new Thread(() -> record(jdbcUrl, user, password, id, events), "deployment-" + id);
        thread.setDaemon(true);
        thread.start();
        return id;
    }

    /** Stores and publishes the events of a deployment one by one, then its end state. */
    private static void record(String jdbcUrl, String user, String password, long id, List<DeploymentEvent> events) {
        try (Connection conn = DriverManager.getConnection(jdbcUrl, user, password)) {
            conn.createStatement().execute("SET SCHEMA DATASQILL_REPOSITORY");
            // wait until DEPLOY_PROJECT has committed the instance and its answer is out
            for (int i = 0; i < 50 && deploymentInstances(conn, null, null).stream()
                    .noneMatch(d -> d.getDeploymentInstanceId() == id); i++) {
                Thread.sleep(100);
            }
            StompEndpoint.publish(NotificationTopic.DEPLOYMENT_STATUS.getTopicName(), Long.toString(id));
            Thread.sleep(stepMillis * 2);
            int eventNo = 0;
            boolean failed = false;
            for (DeploymentEvent event : events) {
                Thread.sleep(stepMillis);
                event.setEventTime(now());
                failed |= event.isFailed();
                try (PreparedStatement ps = conn.prepareStatement("INSERT INTO DATASQILL_DEPLOYMENT_EVENT"
                        + " (DEPLOYMENT_INSTANCE_ID, EVENT_NO, EVENT_CATEGORY, EVENT_TIME, ELEMENT_TYPE, ELEMENT_ID,"
                        + " ELEMENT_NAME, MESSAGE, SERVER_STACKTRACE, IS_FAILED) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                    ps.setLong(1, id);
                    ps.setInt(2, eventNo++);
                    ps.setString(3, event.getEventCategory().name());
                    ps.setTimestamp(4, Timestamp.valueOf(event.getEventTime()));
                    ps.setString(5, event.getElementType());
                    ps.setObject(6, event.getElementId());
                    ps.setString(7, event.getElementName());
                    ps.setString(8, event.getMessage());
                    ps.setString(9, event.getServerStacktrace());
                    ps.setString(10, event.isFailed() ? "Y" : "N");
                    ps.executeUpdate();
                }
                if (event.getEventCategory() == EventCategory.END_DEPLOYMENT) {
                    try (PreparedStatement ps = conn.prepareStatement("UPDATE DATASQILL_DEPLOYMENT_INSTANCE"
                            + " SET STATUS = ?, END_DT = ? WHERE DEPLOYMENT_INSTANCE_ID = ?")) {
                        ps.setString(1, failed ? "FAILED" : "SUCCESS");
                        ps.setTimestamp(2, Timestamp.valueOf(event.getEventTime()));
                        ps.setLong(3, id);
                        ps.executeUpdate();
                    }
                }
                conn.commit();
                StompEndpoint.publish(NotificationTopic.DEPLOYMENT_LOG_CLIENT.getTopicName() + "/" + id,
                        JsonMapper.objectMapper().writeValueAsString(event));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Recording deployment " + id + " failed", e);
        }
    }
}
