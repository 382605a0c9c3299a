/*
 * Drives the artifact editor tab through its controller. Each test creates an artifact with
 * ArtifactTestSupport, opens it in a tab with open, and acts on the controller on the FX thread
 * through Workbench.fx. It then checks the result either in the controller or by reloading the
 * entity through ArtifactServiceClient. Work that completes asynchronously is awaited with
 * Workbench.waitFor before it is read: the tab's controller, the code editor and the import label.
 * The helpers text and shell build plain text content for shell artifacts, and content reads back
 * the text the controller currently holds.
 */
package de.galvevel.workbench.gui.editor.tabs.artifact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import de.datasqill.entity.tree.artifact.ArtifactContent;
import de.datasqill.entity.tree.artifact.ArtifactType;
import de.datasqill.entity.tree.artifact.DsdbArtifactContent;
import de.datasqill.entity.tree.artifact.SimpleArtifactContent;
import de.galvevel.datasqill.entity.editinfo.EditInfo;
import de.galvevel.datasqill.json.JsonMapper;
import de.galvevel.workbench.gui.controls.button.ToolbarIconButton;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tabs.artifact.deploymentobject.DataEntryArea;
import de.galvevel.workbench.gui.editor.tabs.artifact.deploymentobject.DeploymentObjectArea;
import de.galvevel.workbench.gui.editor.tree.item.artifact.ArtifactTestSupport;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.ArtifactEntity;
import de.galvevel.workbench.rest.ArtifactServiceClient;
import de.galvevel.workbench.testsupport.Workbench;

import javafx.scene.control.Label;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

/**
 * In the artifact tab (EditorTabs.addArtifactTab, artifactContent.fxml and its controller), against
 * the stand-ins.
 */
class ArtifactTabJobsTest {

	/** Open an artifact and browse its versions: two saves list two versions; the older one loads its content. */
	@Test
	void versionsListAndOldVersionLoads() throws Exception {
		// Creating the artifact stores its first version with "echo v1". The save below with
		// changed content adds a second, so two versions exist before the tab opens.
		ArtifactEntity artifact = shell("K11", "echo v1");
		artifact.setArtifactContent(text("echo v2"));
		client().saveArtifactTreeElement(artifact, ArtifactTestSupport.transDb());
		ArtifactContentCTL ctl = open(artifact);
		// The version list is read on the FX thread because it belongs to the tab's controller.
		List<EditInfo> versions = Workbench.fx(ctl::getEditInfoList);
		assertEquals(2, versions.size());
		// Index 0 must be the current version, so index 1, used below, is the older one holding
		// "echo v1".
		assertTrue(versions.get(0).isCurrentVersion());
		assertEquals("echo v2", content(ctl));
		Workbench.fx(() -> {
			// Loading by the older edit timestamp replaces the controller's content, which the
			// next assertion shows switching from v2 to v1.
			ctl.loadArtifactEntity(versions.get(1).getEditTimeStamp());
			return null;
		});
		assertEquals("echo v1", content(ctl));
	}

	/** Edit, cancel, edit, save: cancel restores the content, save writes the edited text as a new version. */
	@Test
	void editCancelThenSave() throws Exception {
		ArtifactEntity artifact = shell("K12", "echo old");
		ArtifactContentCTL ctl = open(artifact);
		// The lock flag per artifact is read from this connection object, and the test expects it
		// false after both cancel and save.
		TransDbConnection transDb = ArtifactTestSupport.transDb();
		edit(ctl, "echo cancelled");
		Workbench.fx(() -> {
			// Cancel must discard the typed text and release the edit lock; the two asserts after
			// it check both.
			ctl.onCancelOrClose();
			return null;
		});
		assertEquals("echo old", content(ctl));
		assertFalse(transDb.editArtifactProperty(artifact.getId()).get());
		edit(ctl, "echo saved");
		Workbench.fx(() -> {
			// Save writes a new version and also leaves edit mode, so the lock flag is false
			// again.
			ctl.onSave();
			return null;
		});
		assertFalse(transDb.editArtifactProperty(artifact.getId()).get());
		// The text is read back through the service, not from the controller, so the check proves
		// the version was stored.
		assertEquals("echo saved", ((SimpleArtifactContent) client().loadArtifactEntity(artifact.getId(), transDb)
				.getArtifactContent()).getArtifactContent());
	}

	/** The dsdb editor: insert statements from the clipboard become the data entries of the saved version. */
	@Test
	void dsdbDataImportedFromClipboardIsSaved() throws Exception {
		// A dsdb artifact starts from an empty DsdbArtifactContent, so the data entry area has no
		// rows until the import.
		ArtifactEntity artifact = ArtifactTestSupport.newArtifact(ArtifactTestSupport.artifactsRoot().getId(), "K14",
				ArtifactType.TYPE_DSDB_ID, DsdbArtifactContent.create());
		ArtifactContentCTL ctl = open(artifact);
		DataEntryArea data = Workbench.fx(() -> {
			// The lock action switches into edit mode, which brings up the DataEntryArea searched
			// for below.
			ctl.onLockAction();
			ClipboardContent sql = new ClipboardContent();
			// Two INSERT statements for one table; the wait below expects the import to report
			// exactly 2 rows.
			sql.putString("INSERT INTO S.T (ID, NAME) VALUES (1, 'Anna'); INSERT INTO S.T (ID, NAME) VALUES (2, 'Ben');");
			// The clipboard is filled before the button fires, because the test relies on the
			// first ToolbarIconButton of the area taking its input from the clipboard.
			Clipboard.getSystemClipboard().setContent(sql);
			DataEntryArea area = (DataEntryArea) ctl.artifactContentArea.lookupAll("*").stream()
					.filter(DataEntryArea.class::isInstance).findFirst().orElseThrow();
			area.lookupAll("*").stream().filter(ToolbarIconButton.class::isInstance).map(ToolbarIconButton.class::cast)
					.findFirst().orElseThrow().fire();
			return area;
		});
		// The area's bottom node is a Label reporting the import, and the wait ends once its text
		// starts with the row count.
		Workbench.waitFor(() -> ((Label) data.getBottom()).getText().startsWith("Data loaded - 2 rows"));
		Workbench.fx(() -> {
			ctl.onSave();
			return null;
		});
		// After save the content area must again be a DeploymentObjectArea.
		assertTrue(Workbench.fx(() -> ctl.artifactContentArea instanceof DeploymentObjectArea));
		ArtifactContent saved = client().loadArtifactEntity(artifact.getId(), ArtifactTestSupport.transDb()).getArtifactContent();
		// Serialising the saved content with the project's JSON mapper lets the test look for the
		// imported names without depending on the content's structure.
		String json = JsonMapper.objectMapper().writeValueAsString(((DsdbArtifactContent) saved).getArtifactContent());
		assertTrue(json.contains("Anna") && json.contains("Ben"), json);
	}

	/** Documentation: the text given in the documentation dialog is saved as the artifact's description. */
	@Test
	void documentationSavedAsDescription() throws Exception {
		ArtifactEntity artifact = shell("K15", "echo doc");
		ArtifactContentCTL ctl = open(artifact);
		Workbench.fx(() -> {
			// All three calls run in one FX task, in this order: enter edit mode, set the
			// documentation text, then save.
			ctl.onLockAction();
			ctl.saveDoc("# K15\nLoads the customers.");
			ctl.onSave();
			return null;
		});
		// The description is read from the reloaded entity, so the text, including its newline,
		// must survive the round trip unchanged.
		assertEquals("# K15\nLoads the customers.",
				client().loadArtifactEntity(artifact.getId(), ArtifactTestSupport.transDb()).getArtifactDesc());
	}

	// ---------------------------------------------------------------------------------------------------------

	private static ArtifactServiceClient client() {
		// Looked up in the Workbench beans on each call.
		return Workbench.bean(ArtifactServiceClient.class);
	}

	private static SimpleArtifactContent text(String text) {
		SimpleArtifactContent content = new SimpleArtifactContent();
		content.setArtifactContent(text);
		return content;
	}

	/**
	 * Creates and stores a shell-type artifact under the artifacts root with the given text as its
	 * first content.
	 */
	private static ArtifactEntity shell(String name, String text) throws Exception {
		return ArtifactTestSupport.newArtifact(ArtifactTestSupport.artifactsRoot().getId(), name, ArtifactType.TYPE_SH_ID,
				text(text));
	}

	/** Opens the artifact as ArtifactItem.open does and returns the controller of its tab. */
	private static ArtifactContentCTL open(ArtifactEntity artifact) throws Exception {
		// The entity is reloaded before opening, so the tab receives the stored state rather than
		// the caller's object.
		ArtifactEntity entity = client().loadArtifactEntity(artifact.getId(), ArtifactTestSupport.transDb());
		EditorTabs tabs = Workbench.bean(EditorTabs.class);
		Workbench.fx(() -> {
			tabs.addArtifactTab(entity);
			return null;
		});
		// The tab is built asynchronously. getDocDialog returns the controller cast below, so
		// polling until it is non-null waits for the tab to finish.
		Workbench.waitFor(() -> tabs.findTabFor(entity).map(tab -> ((ArtifactTab) tab).getDocDialog() != null).orElse(false));
		return Workbench.fx(() -> (ArtifactContentCTL) ((ArtifactTab) tabs.findTabFor(entity).orElseThrow()).getDocDialog());
	}

	/** Enters edit mode and types the text into the code editor (built later on the FX thread). */
	private static void edit(ArtifactContentCTL ctl, String text) throws Exception {
		Workbench.fx(() -> {
			ctl.onLockAction();
			return null;
		});
		// Setting the text before this field is filled would dereference null, hence the poll.
		Workbench.waitFor(() -> ((CodeEditorArea) ctl.artifactContentArea).codeEditor != null);
		Workbench.fx(() -> {
			((CodeEditorArea) ctl.artifactContentArea).codeEditor.setText(text);
			return null;
		});
	}

	private static String content(ArtifactContentCTL ctl) throws Exception {
		// Works only for simple text content; a dsdb artifact would fail the cast.
		return Workbench.fx(() -> ((SimpleArtifactContent) ctl.artifactContentProperty().get()).getArtifactContent());
	}
}
