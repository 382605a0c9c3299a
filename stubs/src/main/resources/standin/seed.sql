-- Seed of the stand-ins (stand-in of the datasqill server's installation; not rebuilt): run by standin.StandIns at
-- every start, after the schema. @H2_PORT@ and @SERVER_PORT@ are replaced with the port settings, @DB_PASSWORD@ with
-- the database user's password, AES-encrypted as the program reads an environment's password.
SET SCHEMA DATASQILL_REPOSITORY;

-- the environment: this database, served by the datasqill server stand-in
-- (an INSERT of an existing id replaces the row: trigger TRG_VV_SQTS_TRANS_DATABASE_UPSERT)
INSERT INTO VV_SQTS_TRANS_DATABASE (TRANS_DATABASE_ID, TRANS_DATABASE_NAME, CONNECTION_URL, CONNECTION_USER,
        CONNECTION_PASSWORD, COLOR, REST_URI, BUSINESS_AREA_ID, TRANS_DATABASE_PARENT_ID, ALT_REST_URI)
    VALUES (1, 'TransDB', 'jdbc:h2:tcp:localhost:@H2_PORT@/datasqill;AUTOCOMMIT=false;SCHEMA=DATASQILL_REPOSITORY',
        'datasqill_repository', '@DB_PASSWORD@', '1E90FF', 'http://localhost:@SERVER_PORT@/', 1, NULL, NULL);

-- an external connection for the objects of the sheets: this database
INSERT INTO VV_SQTS_DATABASE (DATABASE_ID, DATABASE_NAME, DATABASE_TYPE_ID, PRIORITY, FIXED_SCHEMA,
        AUTO_REFRESH_METADATA, SORTING)
    SELECT 1, 'Repository', 1, 1, 'N', 'N', '001' FROM DUAL
     WHERE NOT EXISTS (SELECT 1 FROM VV_SQTS_DATABASE WHERE DATABASE_ID = 1);
INSERT INTO VV_SQTS_DATABASE_SCHEMA (DATABASE_ID, SCHEMA_NAME, GRANT_ALLOWED)
    SELECT 1, 'DATASQILL_REPOSITORY', 'N' FROM DUAL
     WHERE NOT EXISTS (SELECT 1 FROM VV_SQTS_DATABASE_SCHEMA WHERE DATABASE_ID = 1);

-- the triggers the installed modules offer (the connection and connection type triggers of the Connections settings)
MERGE INTO VV_DATASQILL_MODULE_TRIGGER (MODULE, TRIGGER_NAME, TRIGGER_LEVEL) KEY (MODULE, TRIGGER_NAME) VALUES
    ('SQL', 'AFTER_CONNECT', 'Connection'),
    ('SQL', 'BEFORE_READ', 'Source'),
    ('SQL', 'BEFORE_WRITE', 'Target');

-- a second environment of the domain, child of TransDB (the project DB): the target of project deployments
-- (a stand-in: it is this database too, served by the same datasqill server stand-in)
INSERT INTO VV_SQTS_TRANS_DATABASE (TRANS_DATABASE_ID, TRANS_DATABASE_NAME, CONNECTION_URL, CONNECTION_USER,
        CONNECTION_PASSWORD, COLOR, REST_URI, BUSINESS_AREA_ID, TRANS_DATABASE_PARENT_ID, ALT_REST_URI)
    VALUES (2, 'ProdDB', 'jdbc:h2:tcp:localhost:@H2_PORT@/datasqill;AUTOCOMMIT=false;SCHEMA=DATASQILL_REPOSITORY',
        'datasqill_repository', '@DB_PASSWORD@', 'FF8C00', 'http://localhost:@SERVER_PORT@/', 1, 1, NULL);

-- the domain of the environments (its project DB is TransDB, the root environment): holds Projects and Deployments
INSERT INTO VV_DATASQILL_BUSINESS_AREA (BUSINESS_AREA_ID, BUSINESS_AREA_NAME, BUSINESS_AREA_DESCRIPTION,
        BUSINESS_AREA_SORTING)
    SELECT 1, 'Domain', 'The domain of the stand-in environments', '001' FROM DUAL
     WHERE NOT EXISTS (SELECT 1 FROM VV_DATASQILL_BUSINESS_AREA WHERE BUSINESS_AREA_ID = 1);

-- a delete of a sheet's or batch's content touches the sheet or batch row (an action's attribute or trigger also the
-- action row), so that its edit info (EDIT_INFOS) moves on
CREATE TRIGGER IF NOT EXISTS TRG_VV_SQTS_ACTION_DEL AFTER DELETE ON VV_SQTS_ACTION FOR EACH ROW
    CALL 'standin.ContentDeleteTrigger';
CREATE TRIGGER IF NOT EXISTS TRG_VV_SQTS_OBJECT_DEL AFTER DELETE ON VV_SQTS_OBJECT FOR EACH ROW
    CALL 'standin.ContentDeleteTrigger';
CREATE TRIGGER IF NOT EXISTS TRG_VV_SQTS_LAYOUT_DEL AFTER DELETE ON VV_SQTS_LAYOUT FOR EACH ROW
    CALL 'standin.ContentDeleteTrigger';
CREATE TRIGGER IF NOT EXISTS TRG_VV_SQTS_ACTION_SOURCE_DEL AFTER DELETE ON VV_SQTS_ACTION_SOURCE FOR EACH ROW
    CALL 'standin.ContentDeleteTrigger';
CREATE TRIGGER IF NOT EXISTS TRG_VV_SQTS_ACTION_TARGET_DEL AFTER DELETE ON VV_SQTS_ACTION_TARGET FOR EACH ROW
    CALL 'standin.ContentDeleteTrigger';
CREATE TRIGGER IF NOT EXISTS TRG_VV_SQTS_ACTION_ATTRIBUTE_DEL AFTER DELETE ON VV_SQTS_ACTION_ATTRIBUTE FOR EACH ROW
    CALL 'standin.ContentDeleteTrigger';
CREATE TRIGGER IF NOT EXISTS TRG_VV_DATASQILL_ACTION_TRIGGER_DEL AFTER DELETE ON VV_DATASQILL_ACTION_TRIGGER FOR EACH ROW
    CALL 'standin.ContentDeleteTrigger';
CREATE TRIGGER IF NOT EXISTS TRG_VV_SQTS_BATCH_ELEMENT_DEL AFTER DELETE ON VV_SQTS_BATCH_ELEMENT FOR EACH ROW
    CALL 'standin.ContentDeleteTrigger';
CREATE TRIGGER IF NOT EXISTS TRG_VV_SQTS_BATCH_DEPENDENCY_DEL AFTER DELETE ON VV_SQTS_BATCH_DEPENDENCY FOR EACH ROW
    CALL 'standin.ContentDeleteTrigger';
CREATE TRIGGER IF NOT EXISTS TRG_VV_SQTS_BATCH_NOTIFICATION_DEL AFTER DELETE ON VV_SQTS_BATCH_NOTIFICATION FOR EACH ROW
    CALL 'standin.ContentDeleteTrigger';
