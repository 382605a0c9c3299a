package de.galvevel.workbench.gui.editor.tree.item.artifact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import de.datasqill.entity.deployment.DeploymentEntity;
import de.datasqill.entity.tree.FolderAttributeType;
import de.datasqill.entity.tree.FolderType;
import de.datasqill.entity.tree.artifact.ArtifactType;
import de.datasqill.entity.tree.artifact.DsdbArtifactContent;
import de.datasqill.entity.tree.artifact.SimpleArtifactContent;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.tree.DeleteFolderRequestPayload;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.ObjectDialogModel;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.ArtifactEntity;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.FolderEntity;
import de.galvevel.workbench.rest.ArtifactServiceClient;
import de.galvevel.workbench.rest.TreeMetadataServiceClient;
import de.galvevel.workbench.rest.TreeServiceClient;
import de.galvevel.workbench.testsupport.Workbench;

/**
 * On the artifacts tree: what the folder and artifact menu items call after their dialogs, against the
 * stand-ins, checked by reading the tree back as an expanded folder reads it.
 */
class ArtifactTreeJobsTest {

	private static TreeServiceClient tree() {
		return Workbench.bean(TreeServiceClient.class);
	}

	/** New Folder (with a folder attribute), as FolderItem.addFolder saves it; it shows in its parent. */
	@Test
	void newFolderWithAttributeShowsInParent() throws Exception {
		// The "Target Schema" attribute type is looked up by name, with STAGE as its value.
		FolderEntity folder = newFolder("K1 Folder", "STAGE");
		assertEquals("Target Schema", folder.getFolderAttributeType().getName());
		assertEquals("STAGE", folder.getFolderAttributeValue());
	}

	/** Edit Attributes: a renamed folder keeps its id; a changed attribute value is saved. */
	@Test
	void editFolderAttributesRenames() throws Exception {
		FolderEntity folder = newFolder("K2 Folder", "STAGE");
		folder.setName("K2 Renamed");
		folder.setFolderAttributeValue("CORE");
		// Saving under the same id renames the folder in place instead of creating a second one.
		tree().saveFolderTreeElement(folder, ArtifactTestSupport.transDb());
		FolderEntity read = (FolderEntity) child(rootId(), "K2 Renamed");
		assertEquals(folder.getId(), read.getId());
		assertEquals("CORE", read.getFolderAttributeValue());
	}

	/** Delete: an empty folder goes; a folder with an artifact is refused and stays. */
	@Test
	void deleteEmptyFolderOnly() throws Exception {
		TransDbConnection transDb = ArtifactTestSupport.transDb();
		FolderEntity empty = newFolder("K3 Empty", null);
		FolderEntity full = newFolder("K3 Full", null);
		// The artifact makes the "full" folder non-empty, so its delete must be refused.
		ArtifactTestSupport.newArtifact(full.getId(), "K3 Artifact", ArtifactType.TYPE_SH_ID, SimpleArtifactContent.create());
		tree().deleteFolder(empty.getId(), transDb);
		assertNull(child(rootId(), "K3 Empty"));
		// A raw DELETE_FOLDER request is sent, so the server's refusal reaches the test as a
		// DatasqillException.
		assertThrows(DatasqillException.class, () -> transDb.callServer(
				new ServerRequest(ServerCommand.DELETE_FOLDER, new DeleteFolderRequestPayload(full.getId()))));
		// The refused folder is still there with its old id.
		assertEquals(full.getId(), child(rootId(), "K3 Full").getId());
	}

	/** New Artifact: it gets an id and shows in the folder with its type. */
	@Test
	void newArtifactShowsInFolder() throws Exception {
		FolderEntity folder = newFolder("K4 Folder", null);
		ArtifactEntity artifact = ArtifactTestSupport.newArtifact(folder.getId(), "K4 Artifact",
				ArtifactType.TYPE_DSDB_ID, DsdbArtifactContent.create());
		// The artifact was sent with id -1; a positive id shows the server created it.
		assertTrue(artifact.getId() > 0);
		ArtifactEntity read = (ArtifactEntity) child(folder.getId(), "K4 Artifact");
		assertEquals(artifact.getId(), read.getId());
		assertEquals("dsdb", read.getArtifactType().getArtifactContentType());
	}

	/**
	 * New Artifact from Table: the table template script becomes the statements of the new dsdb artifact; a table
	 * listed in the metadata but not in the database is refused.
	 */
	@Test
	void artifactFromTableHasTableStatements() throws Exception {
		TransDbConnection transDb = ArtifactTestSupport.transDb();
		ObjectDialogModel model = Workbench.bean(ObjectDialogModel.class);
		// The same export with the extra "VERSIONING" argument yields the script for the versioned
		// table.
		String script = model.callExportTableTemplateScript(transDb, 1, "DATASQILL_REPOSITORY", "vv_sqts_icon", "VERSIONING");
		FolderItem folderItem = ArtifactTestSupport.artifactsRoot();
		// The Artifacts root serves as the folder item that builds the deployment entity from the
		// script.
		DeploymentEntity entity = folderItem.createDeploymentEntity(new CreateDdlScriptDialog.ScriptParameters(
				"K5", 1, "DATASQILL_REPOSITORY", "vv_sqts_icon", true), script);
		List<String> statements = entity.getCurrent().getConditionStatementList().get(0).getStatements();
		// The script must split into exactly two statements, and the first one names
		// TV_VV_SQTS_ICON and its ICON_NAME column.
		assertEquals(2, statements.size());
		assertTrue(statements.get(0).contains("TV_VV_SQTS_ICON") && statements.get(0).contains("ICON_NAME"), statements.get(0));
		assertThrows(DatasqillException.class,
				() -> model.callExportTableTemplateScript(transDb, 1, "DATASQILL_REPOSITORY", "no_such_table", "TABLE"));
	}

	/** Edit Attributes of an artifact: renamed as ArtifactItem.editAttributes saves it, the content stays. */
	@Test
	void editArtifactAttributesKeepsContent() throws Exception {
		TransDbConnection transDb = ArtifactTestSupport.transDb();
		ArtifactServiceClient client = Workbench.bean(ArtifactServiceClient.class);
		SimpleArtifactContent content = new SimpleArtifactContent();
		content.setArtifactContent("echo k7");
		ArtifactEntity artifact = ArtifactTestSupport.newArtifact(rootId(), "K7 Script", ArtifactType.TYPE_SH_ID, content);
		// The artifact is loaded in full before renaming, so the save sends its content back
		// unchanged.
		ArtifactEntity loaded = client.loadArtifactEntity(artifact.getId(), transDb);
		loaded.setName("K7 Renamed");
		client.saveArtifactTreeElement(loaded, transDb);
		ArtifactEntity read = client.loadArtifactEntity(artifact.getId(), transDb);
		assertEquals("K7 Renamed", read.getName());
		assertEquals("echo k7", ((SimpleArtifactContent) read.getArtifactContent()).getArtifactContent());
	}

	/** Delete an artifact: it leaves the folder and loads no more, but the tree with deleted ones keeps it. */
	@Test
	void deleteArtifactSoftDeletes() throws Exception {
		TransDbConnection transDb = ArtifactTestSupport.transDb();
		ArtifactServiceClient client = Workbench.bean(ArtifactServiceClient.class);
		FolderEntity folder = newFolder("K8 Folder", null);
		ArtifactEntity artifact = ArtifactTestSupport.newArtifact(folder.getId(), "K8 Artifact", ArtifactType.TYPE_FTL_ID,
				SimpleArtifactContent.create());
		client.deleteArtifact(artifact.getId(), transDb);
		assertNull(child(folder.getId(), "K8 Artifact"));
		// A deleted artifact loads as null by default and shows up only when deleted ones are
		// asked for, marked as deleted.
		assertNull(client.loadArtifactEntity(artifact.getId(), transDb));
		assertTrue(client.loadArtifactEntity(artifact.getId(), transDb, true).isDeleted());
	}

	/** Copy and Paste: the copy is a new artifact "<name> Copy" with the same content; the original stays. */
	@Test
	void copyAndPasteMakesNewArtifact() throws Exception {
		TransDbConnection transDb = ArtifactTestSupport.transDb();
		ArtifactServiceClient client = Workbench.bean(ArtifactServiceClient.class);
		SimpleArtifactContent content = new SimpleArtifactContent();
		content.setArtifactContent("<#-- k9 -->");
		ArtifactEntity original = ArtifactTestSupport.newArtifact(rootId(), "K9", ArtifactType.TYPE_FTL_ID, content);
		FolderEntity target = newFolder("K9 Target", null);
		ArtifactEntity inTree = (ArtifactEntity) child(rootId(), "K9");
		// An entry read from the folder listing gets its connection and content loaded first, so
		// the clipboard copy carries the content.
		inTree.setDbConnection(transDb);
		client.loadArtifactContent(inTree, null);
		ArtifactClipboard.set(inTree);
		ArtifactEntity pasted = ArtifactClipboard.get();
		// Id -1 makes the save create a new artifact; here "K9" becomes "K9 Copy" in the target
		// folder.
		pasted.setId(-1L);
		pasted.setParentId(target.getId());
		pasted.setName(pasted.getName() + " Copy");
		client.saveArtifactTreeElement(pasted, transDb);
		ArtifactEntity read = client.loadArtifactEntity(child(target.getId(), "K9 Copy").getId(), transDb);
		assertNotEquals(original.getId(), read.getId());
		assertEquals("<#-- k9 -->", ((SimpleArtifactContent) read.getArtifactContent()).getArtifactContent());
		// The original keeps its name and id after the paste.
		assertEquals("K9", client.loadArtifactEntity(original.getId(), transDb).getName());
	}

	// ---------------------------------------------------------------------------------------------------------

	private static Long rootId() throws Exception {
		return ArtifactTestSupport.artifactsRoot().getId();
	}

	/** A new folder under Artifacts, saved as FolderItem.addFolder saves it (attribute "Target Schema" if a value). */
	private static FolderEntity newFolder(String name, String schema) throws Exception {
		TransDbConnection transDb = ArtifactTestSupport.transDb();
		FolderEntity folder = new FolderEntity(FolderType.ARTIFACTS_FOLDER_TYPE);
		folder.setDbConnection(transDb);
		folder.setParentId(rootId());
		folder.setName(name);
		folder.setSorting(name.toUpperCase());
		if (schema != null) {
			FolderAttributeType type = Workbench.bean(TreeMetadataServiceClient.class).loadFolderAttributeTypes(transDb)
					.values().stream().filter(t -> "Target Schema".equals(t.getName())).findFirst().orElseThrow();
			folder.setFolderAttributeType(type);
			folder.setFolderAttributeValue(schema);
		}
		tree().saveFolderTreeElement(folder, transDb);
		// The folder is read back from its parent to get the saved id, which the save call does
		// not return.
		return (FolderEntity) child(rootId(), name);
	}

	/** @return the child of the folder with the name, as FolderItem.load reads the folder, or null */
	private static TreeElementEntity child(Long folderId, String name) throws Exception {
		TreeElementEntity folder = tree().loadSubFolder(ArtifactTestSupport.transDb(), folderId);
		// Returns null when no child has the name. The K1 to K9 prefixes keep names unique across
		// tests.
		return folder.getChildren().stream().filter(c -> name.equals(c.getName())).findFirst().orElse(null);
	}
}
