-- Tables of the datasqill server stand-in for the deployable-elements tree (issue 12; stand-in of the server's own
-- storage, not rebuilt): run by standin.StandIns at every start. Artifact folders and artifacts share one id space
-- (SQ_DATASQILL_TREE_ELEMENT, starting above the sheet ids); every saved state of an artifact is kept as a version.
SET SCHEMA DATASQILL_REPOSITORY;

CREATE TABLE IF NOT EXISTS DATASQILL_FOLDER_TYPE (
    FOLDER_TYPE_ID   BIGINT NOT NULL PRIMARY KEY,
    FOLDER_TYPE_NAME VARCHAR(100) NOT NULL,
    ICON_ID          BIGINT
);
MERGE INTO DATASQILL_FOLDER_TYPE (FOLDER_TYPE_ID, FOLDER_TYPE_NAME, ICON_ID) KEY (FOLDER_TYPE_ID) VALUES
    (1, 'Transformations', NULL), (2, 'Artifacts', 30), (3, 'Batches', NULL), (4, 'Runs', NULL),
    (5, 'Settings', NULL), (6, 'Domain', NULL), (7, 'Projects', 29);

CREATE TABLE IF NOT EXISTS DATASQILL_ARTIFACT_TYPE (
    ARTIFACT_TYPE_ID      BIGINT NOT NULL PRIMARY KEY,
    ARTIFACT_TYPE_NAME    VARCHAR(100) NOT NULL,
    ARTIFACT_CONTENT_TYPE VARCHAR(20) NOT NULL,   -- the file extension
    ARTIFACT_IS_BINARY    CHAR(1) NOT NULL,
    ICON_ID               BIGINT
);
MERGE INTO DATASQILL_ARTIFACT_TYPE KEY (ARTIFACT_TYPE_ID) VALUES
    (1, 'Deployment Object', 'dsdb', 'N', 23), (2, 'Shell Script', 'sh', 'N', 23),
    (3, 'FreeMarker Template', 'ftl', 'N', 23), (4, 'Excel Workbook', 'xlsx', 'Y', 23);

CREATE TABLE IF NOT EXISTS DATASQILL_FOLDER_ATTRIBUTE_TYPE (
    FOLDER_ATTRIBUTE_TYPE_ID BIGINT NOT NULL PRIMARY KEY,
    ATTRIBUTE_NAME           VARCHAR(100) NOT NULL,
    FOLDER_TYPE_ID           BIGINT NOT NULL,
    DATA_TYPE                VARCHAR(20) NOT NULL    -- STRING or CONNECTION
);
MERGE INTO DATASQILL_FOLDER_ATTRIBUTE_TYPE KEY (FOLDER_ATTRIBUTE_TYPE_ID) VALUES
    (1, 'Target Connection', 2, 'CONNECTION'), (2, 'Target Schema', 2, 'STRING');

CREATE SEQUENCE IF NOT EXISTS SQ_DATASQILL_TREE_ELEMENT START WITH 1000001;

-- the current state of the artifact folders (F) and artifacts (R)
CREATE TABLE IF NOT EXISTS DATASQILL_TREE_ELEMENT (
    ELEMENT_ID               BIGINT NOT NULL PRIMARY KEY,
    ELEMENT_TYPE             CHAR(1) NOT NULL,
    PARENT_ID                BIGINT,
    ELEMENT_NAME             VARCHAR(400),
    SORTING                  VARCHAR(400),
    ICON_ID                  BIGINT,
    FOLDER_TYPE_ID           BIGINT,
    FOLDER_ATTRIBUTE_TYPE_ID BIGINT,
    FOLDER_ATTRIBUTE_VALUE   VARCHAR(4000),
    ARTIFACT_TYPE_ID         BIGINT,
    DELETE_FLAG              CHAR(1) DEFAULT 'N' NOT NULL
);
-- the root folder "Artifacts"
INSERT INTO DATASQILL_TREE_ELEMENT (ELEMENT_ID, ELEMENT_TYPE, PARENT_ID, ELEMENT_NAME, SORTING, ICON_ID, FOLDER_TYPE_ID)
    SELECT 1000000, 'F', NULL, 'Artifacts', NULL, 30, 2 FROM DUAL
     WHERE NOT EXISTS (SELECT 1 FROM DATASQILL_TREE_ELEMENT WHERE ELEMENT_ID = 1000000);

-- every saved state of an artifact; the content is the JSON of its ArtifactContent
CREATE TABLE IF NOT EXISTS DATASQILL_ARTIFACT_VERSION (
    ARTIFACT_ID      BIGINT NOT NULL,
    VERSION_NO       INT NOT NULL,
    VALID_FROM_DT    TIMESTAMP(3) NOT NULL,
    EDIT_USER        VARCHAR(400),
    PARENT_ID        BIGINT,
    ELEMENT_NAME     VARCHAR(400),
    SORTING          VARCHAR(400),
    ICON_ID          BIGINT,
    ARTIFACT_TYPE_ID BIGINT,
    DESCRIPTION      CLOB,
    ARTIFACT_CONTENT CLOB,
    DELETE_FLAG      CHAR(1) DEFAULT 'N' NOT NULL,
    PRIMARY KEY (ARTIFACT_ID, VERSION_NO)
);
