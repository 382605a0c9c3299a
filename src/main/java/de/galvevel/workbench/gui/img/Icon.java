/*
 * Names each bundled icon by its image file path, relative to a size folder such as 16x16/.
 * IconService.getPath joins the base folder, an IconSize and an Icon, and both enums return their
 * path from toString, so PIX16 with RUN gives
 * /de/galvevel/workbench/gui/img/oxygen/16x16/actions/arrow-right.png. The Long ids link
 * icon-library ids to bundled fallback icons in IconService, and ConfIcon maps status keywords
 * onto constants here.
 */
package de.galvevel.workbench.gui.img;

public enum Icon {

    /**
     * Its path has no folder or extension, so with PIX16 the resource looked up is
     * .../oxygen/16x16/DEFAULT_ICON. IconService falls back to it for any library id it does not
     * recognise.
     */
    DEFAULT_ICON("DEFAULT_ICON"),

    DB("places/server-database.png"),
    DBNETWORK("places/network-server-database.png"),

    FOLDER("places/folder-orange.png"),
    ADMIN("categories/applications-system.png"),
    OBJACTOBJ("emblems/image-stack.png"),
    SHEET("actions/code-class.png"),
    SHEET_CLONE("actions/code-class-clone.png"),
    /**
     * Several constants share one file: ACTION, EDITORACTION and EDITOREXPORTSQL all point to
     * text-x-sql.png. Compare constants, not paths, to tell them apart.
     */
    ACTION("mimetypes/text-x-sql.png"),
    LOAD("actions/object-rotate-right.png"),
    BUSY("status/user-away.png"),
    SUCCEED("actions/dialog-ok-apply.png"),
    FAILED("actions/dialog-close.png"),
    ERROR("status/dialog-error.png"),
    WARNING("status/dialog-warning.png"),
    HELP("categories/system-help.png"),
    ADD("actions/list-add.png"),
    EDIT("actions/document-edit.png"),
    SAVE("actions/document-save.png"),
    DELETE("actions/edit-delete.png"),
    OK("custom/ok.png"),
    CANCEL("custom/cancel.png"),
    COPY("actions/edit-copy.png"),
    PASTE("actions/edit-paste.png"),

    EDITOREXPORTSQL("mimetypes/text-x-sql.png"),
    EDITOREXPORTDOWNLOAD("mimetypes/application-x-kgetlist.png"),
    EDITOREXPORTUPLOAD("mimetypes/application-x-kgetlist_180.png"),
    EDITORDESC("mimetypes/text-x-nfo.png"),
    EDITOROBJECT("mimetypes/application-vnd.oasis.opendocument.database.png"),
    EDITORACTION("mimetypes/text-x-sql.png"),
    EDITORUNKNOWN("mimetypes/unknown.png"),
    EDITORCOMMIT("custom/commit.png"),
    EDITORLOCK("status/object-locked.png"),
    EDITORRELOAD("actions/document-revert.png"),
    EDITORROLLBACK("custom/rollback.png"),

    NET_CONNECT("actions/network-connect.png"),
    NET_DISCONNECT("actions/network-disconnect.png"),
    CREATE_SCRIPT("apps/preferences-plugin-script.png"),
    NET_RECONNECT("actions/transform-rotate.png"),
    PAUSE("actions/media-playback-pause.png"),
    VALIDATE_ACTION("actions/view-form-action.png"),
    VALIDATE_SHEET("actions/view-form-action.png"),

    RUN("actions/arrow-right.png"),
    RUN_SEVERAL("actions/arrow-right-double.png"),
    SKIP("actions/go-last-view.png"),

    RUNS("status/user-away.png"),
    RUNS_RECENT("status/user-away-extended.png"),
    RUNS_FINISHED("status/task-accepted.png"),
    RUNS_DATE("actions/view-pim-calendar.png"),



    BATCH_ROOT("actions/code-context.png"),
    BATCH_FOLDER("places/folder-cyan.png"),
    BATCH("categories/applications-system.png"),
    BATCH_ACTIVATED("batch/batch-activated.png"),
    BATCH_DEACTIVATED("batch/batch-deactivated.png"),
    BATCH_OVERVIEW("batch-overview.png"),
    HISTORY("apps/kplato.png"),

    ARROW_DOWN("actions/arrow-down.png"),
    TRANSFORMATION("actions/code-block.png"),
    SEARCH_ARROW("actions/search-arrow.png"),
    SEARCH("actions/search.png"),
    SETTINGS("actions/configure.png"),

    TABLE_DEL_ROW("actions/edit-table-delete-row.png"),
    TABLE_INS_ROW("actions/edit-table-insert-row-below.png"),

    USER_GROUPS("apps/system-users.png"),

    EDIT_DATABASE("custom/edit-network-server-database.png"),
    ADD_DATABASE("custom/add-network-server-database.png"),
    DELETE_DATABASE("custom/delete-network-server-database.png"),

    EDIT_SCHEMA("custom/edit-schema.png"),
    ADD_SCHEMA("custom/add-schema.png"),
    DELETE_SCHEMA("custom/delete-schema.png"),

    ACTION_QUEUE_DETAILS("actions/view-form-table.png"),

    GO_TO_ACTION("categories/applications-system.png"),

    EXPORT_FOLDERS("custom/export-folders.png"),
    EXPORT_CONTENT("custom/export-sheets.png"),
    EXPORT_SHEETS("custom/export-sheets.png"),

    CHANNEL_STDOUT("custom/stdout.png"),
    LOG_TABLE("actions/view-list-text.png"),
    CHANNEL_STDERR("custom/stderr.png"),
    CHANNEL_LOG("custom/log.png"),
    IMAGE_UPLOAD("actions/image-upload.png"),
    PROJECTS("actions/projects.png"),
    PROJECT("actions/project.png"),
    ARTIFACT("actions/view-form.png"),
    ARTIFACT_ROOT_FOLDER("places/preferences-desktop-icons.png"),
    ARTIFACT_FOLDER("places/folder-green.png"),
    COPY_PATH("actions/copy-path.png");


    /**
     * IconService.bundledIconForLibraryId maps these library ids to bundled icons when no library
     * image loads: 29 to PROJECT, 30 to ARTIFACT_FOLDER and 23 to ARTIFACT. It compares with
     * equals, so any Long of the same value matches.
     */
    public static final Long PROJECT_ID = 29L;

    public static final Long ARTIFACT_FOLDER_ID = 30L;

    public static final Long ARTIFACT_ID = 23L;

    public static final Long CONNECTIONS_ID = 31L;

    /**
     * Set once per constant by the constructor and returned unchanged by both getPath and
     * toString.
     */
    private final String path;

    public final static String ASCII_NOT_ELEMENT_OF = "\u2209";

    Icon(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * Returning the path rather than the constant name is what lets string concatenation in
     * IconService.getPath build resource paths, so changing this alters every bundled icon lookup.
     */
    @Override
    public String toString() {
        return path;
    }
}
