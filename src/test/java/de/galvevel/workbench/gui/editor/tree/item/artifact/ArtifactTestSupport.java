package de.galvevel.workbench.gui.editor.tree.item.artifact;

import de.datasqill.entity.tree.artifact.ArtifactContent;
import de.datasqill.entity.tree.artifact.ArtifactType;
import de.galvevel.workbench.gui.editor.EditorCTL;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tree.item.ConnectionItem;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.ArtifactEntity;
import de.galvevel.workbench.rest.ArtifactServiceClient;
import de.galvevel.workbench.rest.TreeMetadataServiceClient;
import de.galvevel.workbench.testsupport.Workbench;

/**
 * The TransDB connected as by "Connect" (its Artifacts node loaded) and new artifacts saved as the folder's
 * "New Artifact" saves them, for the artifact job tests.
 */
public final class ArtifactTestSupport {

	/**
	 * The root is cached for the whole test run, so the tree is connected and expanded only once.
	 */
	private static ArtifactRootItem root;

	private ArtifactTestSupport() {
	}

	/** @return the Artifacts node of the TransDB, connected once (not on the FX thread) */
	public static synchronized ArtifactRootItem artifactsRoot() throws Exception {
		// The method is synchronized so that tests running together cannot connect twice.
		if (root != null) {
			return root;
		}
		Workbench.start();
		// The connection item shows up in the left tree only after start-up has finished, so this
		// polls for it.
		Workbench.waitFor(() -> connectionItem() != null);
		ConnectionItem item = Workbench.fx(ArtifactTestSupport::connectionItem);
		Workbench.fx(() -> {
			// Tree items are touched only on the FX thread. Expanding the item loads its children,
			// and the Artifacts node among them.
			item.setExpanded(true);
			return null;
		});
		Workbench.waitFor(() -> item.getChildren().stream().anyMatch(ArtifactRootItem.class::isInstance));
		root = Workbench.fx(() -> (ArtifactRootItem) item.getChildren().stream().filter(ArtifactRootItem.class::isInstance)
				.findFirst().orElseThrow());
		return root;
	}

	private static ConnectionItem connectionItem() {
		return (ConnectionItem) Workbench.bean(EditorCTL.class).getLeftTree().getRoot().getChildren().stream()
				.filter(ConnectionItem.class::isInstance).findFirst().orElse(null);
	}

	/** @return the connected TransDB */
	public static TransDbConnection transDb() throws Exception {
		return (TransDbConnection) artifactsRoot().getValue().getDbConnection();
	}

	/** Saves a new artifact of the type (id -1) with the content in the folder and returns it with its id. */
	public static ArtifactEntity newArtifact(Long folderId, String name, Long typeId, ArtifactContent content)
			throws Exception {
		TransDbConnection transDb = transDb();
		ArtifactEntity artifact = new ArtifactEntity();
		// Id -1 marks the artifact as new, so the save creates it, and the returned entity carries
		// the assigned id.
		artifact.setId(-1L);
		artifact.setParentId(folderId);
		artifact.setName(name);
		// The sorting key is the upper-cased name, the same as newFolder uses.
		artifact.setSorting(name.toUpperCase());
		artifact.setDbConnection(transDb);
		ArtifactType type = Workbench.bean(TreeMetadataServiceClient.class).getArtifactType(transDb, typeId);
		artifact.setArtifactType(type);
		artifact.setArtifactContent(content);
		return Workbench.bean(ArtifactServiceClient.class).saveArtifactTreeElement(artifact, transDb);
	}
}
