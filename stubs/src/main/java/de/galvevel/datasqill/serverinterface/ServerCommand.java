/* Stand-in for the maker's library class de.galvevel.datasqill.serverinterface.ServerCommand (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.serverinterface;

import java.util.HashMap;
import java.util.Map;

/**
 * The commands of the datasqill server protocol (the datasqill server and the control endpoint of the Auth
 * server). A command travels in {@link ServerRequest} as its wire name ({@link #getCommand()}), which is the
 * constant name; SERVER_INFO lists the implemented commands by the same wire names.
 * <p>
 * Request payload and response payload per command are given at each constant (classes of
 * {@code de.galvevel.datasqill.*} / {@code de.datasqill.entity.*}).
 */
public enum ServerCommand {
    /** Request: none. Response: {@code {"version": "<dotted version>", "acceptsTransDbJwt": <boolean>}}. */
    SERVER_VERSION,
    /** Request: none. Response: ServerInfoResponsePayload. */
    SERVER_INFO,

    // Auth server control endpoint (request AuthControlRequestPayload, response AuthControlResponsePayload)
    GET_DOMAINS,
    PUT_DOMAINS,
    GET_ENVIRONMENTS,
    PUT_ENVIRONMENTS,
    GET_PERMISSIONS,
    PUT_PERMISSIONS,
    START_LISTENING,
    WAIT_FOR_EVENT,

    /** Request: LockRequestPayload (datasqill server) or AuthControlRequestPayload (Auth server). Response: LockResponsePayload / AuthControlResponsePayload. */
    LOCK,
    /** As {@link #LOCK}. */
    RENEW_LOCK,
    /** As {@link #LOCK}. */
    UNLOCK,

    /** Request: ReadTreeRequestPayload. Response: Set&lt;TreeElement&gt;. */
    READ_TREE,
    /** Request: ReadTreeAncestorsRequestPayload. Response: List&lt;Long&gt;. */
    READ_TREE_ANCESTORS,
    /** Request: DeleteFolderRequestPayload. Response: none. */
    DELETE_FOLDER,
    /** Request: SaveTreeElementRequestPayload or DeleteArtifactRequestPayload. Response: the saved Artifact (or Folder). */
    SAVE_TREE_ELEMENT,
    /** Request: ArtifactByEditInfoRequestPayload. Response: Artifact. */
    READ_ARTIFACT_BY_EDIT_TIME,
    /** Request: LoadFolderTypeRequestPayload. Response: Map&lt;Long, FolderType&gt;. */
    LOAD_FOLDER_TYPE,
    /** Request: LoadArtifactTypesRequestPayload. Response: List&lt;ArtifactType&gt;. */
    LOAD_ARTIFACT_TYPES,
    /** Request: LoadFolderAttributeTypeRequestPayload. Response: List&lt;FolderAttributeType&gt;. */
    LOAD_FOLDER_ATTRIBUTE_TYPE,
    /** Request: LoadIconsRequestPayload. Response: Map&lt;Long, ElementIcon&gt;. */
    LOAD_ICONS,
    /** Request: SaveIconsRequestPayload. Response: Map&lt;Long, ElementIcon&gt;. */
    SAVE_ICONS,
    /** Request: ReadConfigDataRequestPayload. Response: ReadConfigDataResponsePayload. */
    READ_CONFIG_DATA,
    /** Request: ReadBatchInstanceRequestPayload. Response: ReadBatchInstanceResponsePayload. */
    READ_BATCH_INSTANCE,

    /** Request: EditInfoRequestPayload. Response: List&lt;EditInfo&gt;. */
    EDIT_INFOS,
    /** Request: SheetEditInfoRequestPayload. Response: EditInfoResponsePayload. */
    SHEET_EDIT_INFO,
    /** Request: BatchEditInfoRequestPayload. Response: EditInfoResponsePayload. */
    BATCH_EDIT_INFO,
    /** Request: ActionEditInfoRequestPayload. Response: EditInfoResponsePayload. */
    ACTION_EDIT_INFO,
    /** Request: ConnectionEditInfoRequestPayload. Response: EditInfoResponsePayload. */
    CONNECTION_EDIT_INFO,

    /** Request: ExportSheetScriptRequestPayload. Response: ExportSheetScriptResponsePayload. */
    EXPORT_SHEET_SCRIPT,
    /** Request: ExportDeletedSheetScriptRequestPayload. Response: ExportDeletedSheetScriptResponsePayload. */
    EXPORT_DELETED_SHEET_SCRIPT,
    /** Request: ExportConnectionScriptRequestPayload. Response: ExportSheetScriptResponsePayload. */
    EXPORT_CONNECTIONS_SCRIPT,
    /** Request: ExportTransformationFolderScriptRequestPayload. Response: ExportSheetScriptResponsePayload. */
    EXPORT_TRANSFORMATION_FOLDER_SCRIPT,
    /** Request: ExportDsRepositoryRequestPayload. Response: ExportDsRepositoryScriptResponsePayload. */
    EXPORT_DS_REPOSITORY_SCRIPT,
    /** Request: ExportTableScriptRequestPayload. Response: ExportTableScriptResponsePayload. */
    EXPORT_TABLE_SCRIPT,
    /** Request: ExportTableTemplateScriptRequestPayload. Response: ExportTableTemplateScriptResponsePayload. */
    EXPORT_TABLE_TEMPLATE_SCRIPT,
    /** Request: DeployRepositoryRequestPayload. Response: DeployRepositoryResponsePayload. */
    DEPLOY_REPOSITORY,

    /** Request: RunElementsRequestPayload. Response: RunElementsResponsePayload. */
    RUN_ELEMENTS,
    /** Request: ControlRunRequestPayload. Response: none. */
    CONTROL_RUN,
    /** Request: SetBatchNextStartDateRequestPayload. Response: none. */
    SET_BATCH_NEXT_START_DATE,
    /** Request: DeleteSheetRequestPayload. Response: none. */
    DELETE_SHEET,
    /** Request: RefreshDbObjectsRequestPayload. Response: none. */
    REFRESH_DB_OBJECTS,
    /** Request: SheetValidationRequestPayload. Response: SheetValidationResponsePayload (a failure in the response error). */
    SHEET_VALIDATION,
    /** Request: ValidateRequestPayload. Response: ValidateResponsePayload, debug data; invalid SQL in the response error. */
    VALIDATE,
    /** Request: InstanceUuidRequestPayload. Response: InstanceUuidResponsePayload. */
    GET_UUID,
    /** Request: UsageMetadataRequestPayload. Response: List&lt;UsageMetadata&gt;. */
    READ_USAGE_METADATA,
    /** Request: UsageRequestPayload. Response: UsageResponsePayload. */
    READ_DATASQILL_USAGE,

    /** Request: ReadProjectsRequestPayload. Response: List&lt;DsProject&gt;. */
    READ_PROJECTS,
    /** Request: SaveProjectRequestPayload. Response: DsProject. */
    SAVE_PROJECT,
    /** Request: ReadProjectRequestPayload. Response: DsProject. */
    READ_PROJECT,
    /** Request: ReadProjectElementsByProjectIdRequestPayload. Response: List&lt;ProjectElement&gt;. */
    READ_PROJECT_ELEMENTS_BY_PROJECT_ID,
    /** Request: SaveProjectElementsRequestPayload. Response: none. */
    SAVE_PROJECT_ELEMENTS,
    /** Request: ReadDeploymentInstancesRequestPayload. Response: List&lt;DeploymentInstance&gt;. */
    READ_DEPLOYMENT_INSTANCES,
    /** Request: ReadDIsByProjectRequestPayload. Response: List&lt;DeploymentInstance&gt;. */
    READ_DEPLOYMENT_INSTANCES_BY_PROJECT,
    /** Request: ReadDeploymentInstanceEventsRequestPayload. Response: List&lt;DeploymentEvent&gt;. */
    READ_DEPLOYMENT_INSTANCE_EVENTS,
    /** Request: DeployProjectRequestPayload. Response: Long (the id of the new deployment instance). */
    DEPLOY_PROJECT,
    /** Request: RunningDeploymentsRequestPayload. Response: List&lt;Long&gt; (ids of running deployment instances). */
    RUNNING_DEPLOYMENTS;

    private static final Map<String, ServerCommand> BY_COMMAND = new HashMap<>();

    static {
        for (ServerCommand command : values()) {
            BY_COMMAND.put(command.getCommand(), command);
        }
    }

    /**
     * @return the wire name of the command
     */
    public String getCommand() {
        return name();
    }

    /**
     * Finds a command by its wire name.
     *
     * @param command the wire name
     * @return the command, or {@code null} if there is none with that name
     */
    public static ServerCommand fromCommand(String command) {
        return command == null ? null : BY_COMMAND.get(command);
    }
}
