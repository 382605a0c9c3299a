/* Stand-in for the maker's library class de.datasqill.entity.permission.UserRight (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.permission;

/**
 * The rights a user can hold. The ids are the USER_RIGHT_ID values of VV_SQTS_USER_RIGHT and of the GUI enum Right
 * (same names); type "C" = right on the configuration (admin), "T" = right on a transformation environment.
 */
public enum UserRight {

    ADMIN_AUTHORIZATION_CREATE(1L, "C", "Create users and roles"),
    ADMIN_AUTHORIZATION_UPDATE(2L, "C", "Change users, roles and their rights"),
    ADMIN_AUTHORIZATION_DELETE(3L, "C", "Delete users and roles"),
    ADMIN_TRANSFORMATION_DB_CREATE(4L, "C", "Create transformation environments"),
    ADMIN_TRANSFORMATION_DB_UPDATE(5L, "C", "Change transformation environments"),
    ADMIN_TRANSFORMATION_DB_DELETE(6L, "C", "Delete transformation environments"),
    ADMIN_DOMAIN_CREATE(7L, "C", "Create domains"),
    ADMIN_DOMAIN_UPDATE(8L, "C", "Change domains"),
    ADMIN_DOMAIN_DELETE(9L, "C", "Delete domains"),
    EDITOR_TRANSFORMATION_DB_READ(10L, "T", "Open the transformation environment"),
    EDITOR_TRANSFORMATIONS_FOLDER_CREATE(11L, "T", "Create transformation folders"),
    EDITOR_TRANSFORMATIONS_FOLDER_UPDATE(12L, "T", "Change transformation folders"),
    EDITOR_TRANSFORMATIONS_FOLDER_DELETE(13L, "T", "Delete transformation folders"),
    EDITOR_TRANSFORMATIONS_FOLDER_EXECUTE(14L, "T", "Run transformation folders"),
    EDITOR_TRANSFORMATIONS_SHEET_READ(15L, "T", "Read sheets"),
    EDITOR_TRANSFORMATIONS_SHEET_CREATE(16L, "T", "Create sheets"),
    EDITOR_TRANSFORMATIONS_SHEET_UPDATE(17L, "T", "Change sheets"),
    EDITOR_TRANSFORMATIONS_SHEET_DELETE(18L, "T", "Delete sheets"),
    EDITOR_TRANSFORMATIONS_SHEET_CONTENT_EDIT(19L, "T", "Edit the content of sheets"),
    EDITOR_TRANSFORMATIONS_SHEET_EXECUTE(20L, "T", "Run sheets"),
    EDITOR_BATCHES_FOLDER_CREATE(21L, "T", "Create batch folders"),
    EDITOR_BATCHES_FOLDER_UPDATE(22L, "T", "Change batch folders"),
    EDITOR_BATCHES_FOLDER_DELETE(23L, "T", "Delete batch folders"),
    EDITOR_BATCHES_BATCH_READ(24L, "T", "Read batches"),
    EDITOR_BATCHES_BATCH_CREATE(25L, "T", "Create batches"),
    EDITOR_BATCHES_BATCH_UPDATE(26L, "T", "Change batches"),
    EDITOR_BATCHES_BATCH_DELETE(27L, "T", "Delete batches"),
    EDITOR_BATCHES_BATCH_EXECUTE(28L, "T", "Run batches"),
    EDITOR_RUNS_RUN_READ(29L, "T", "Read runs"),
    EDITOR_RUNS_RUN_EXECUTE(30L, "T", "Control runs"),
    EDITOR_SETTINGS_CONNECTIONS_READ(31L, "T", "Read connections"),
    EDITOR_SETTINGS_CONNECTIONS_CREATE(32L, "T", "Create connections"),
    EDITOR_SETTINGS_CONNECTIONS_UPDATE(33L, "T", "Change connections"),
    EDITOR_SETTINGS_CONNECTIONS_DELETE(34L, "T", "Delete connections"),
    EDITOR_SETTINGS_ICONS_READ(35L, "T", "Read the icon library"),
    EDITOR_SETTINGS_ICONS_UPDATE(36L, "T", "Change the icon library"),
    EDITOR_ARTIFACTS_FOLDER_READ(37L, "T", "Read artifact folders"),
    EDITOR_ARTIFACTS_FOLDER_CREATE(38L, "T", "Create artifact folders"),
    EDITOR_ARTIFACTS_FOLDER_DELETE(39L, "T", "Delete artifact folders"),
    EDITOR_ARTIFACTS_ARTIFACT_READ(40L, "T", "Read artifacts"),
    EDITOR_ARTIFACTS_ARTIFACT_CREATE(41L, "T", "Create artifacts"),
    EDITOR_ARTIFACTS_ARTIFACT_UPDATE(42L, "T", "Change artifacts"),
    EDITOR_ARTIFACTS_ARTIFACT_DELETE(43L, "T", "Delete artifacts"),
    EDITOR_PROJECT_READ(44L, "T", "Read projects"),
    EDITOR_PROJECT_CREATE(45L, "T", "Create projects"),
    EDITOR_PROJECT_UPDATE(46L, "T", "Change projects"),
    DEPLOYMENT_PROJECT(47L, "T", "Deploy projects");

    private final Long userRightId;
    private final String userRightType;
    private final String userRightDescription;

    UserRight(Long userRightId, String userRightType, String userRightDescription) {
        this.userRightId = userRightId;
        this.userRightType = userRightType;
        this.userRightDescription = userRightDescription;
    }

    public Long getUserRightId() {
        return userRightId;
    }

    public String getUserRightType() {
        return userRightType;
    }

    public String getUserRightDescription() {
        return userRightDescription;
    }
}
