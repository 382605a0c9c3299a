/*
 * Builds the folder entities that form the editor tree's top levels for one connection. The
 * batches, runs, projects and transformations folders take their display name from folder type
 * metadata. For these, each method fetches the TreeMetadataServiceClient bean, loads the folder
 * types for the given connection and picks one by a FolderType id constant. The other folders get
 * fixed English names and receive the connection through their constructor or a setter. All
 * methods are static, and the private constructor prevents instances.
 */
package de.galvevel.workbench.gui.editor.tree;

import de.datasqill.entity.tree.FolderType;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.DeploymentInstanceRootEntity;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.FolderEntity;
import de.galvevel.workbench.gui.editor.tree.item.deployment.DeploymentInstancesDateGroupEntity;
import de.galvevel.workbench.gui.editor.tree.item.project.ProjectsRootEntity;
import de.galvevel.workbench.gui.editor.tree.item.run.FinishedRunsRootEntity;
import de.galvevel.workbench.gui.editor.tree.item.run.RecentRunsRootEntity;
import de.galvevel.workbench.gui.editor.tree.item.run.RunsRootEntity;
import de.galvevel.workbench.gui.editor.tree.item.settings.ConnectionsEntity;
import de.galvevel.workbench.gui.editor.tree.item.settings.EnvironmentsEntity;
import de.galvevel.workbench.gui.editor.tree.item.settings.IconsEntity;
import de.galvevel.workbench.gui.editor.tree.item.settings.SettingsRootEntity;
import de.galvevel.workbench.rest.TreeMetadataServiceClient;

/**
 * Creates the folder entities shown in the editor tree.
 */
public class FolderEntityFactory {

    /**
     * Not instantiable.
     */
    private FolderEntityFactory() {
    }

    public static FolderEntity createBatchesRootFolderEntity(DbConnection transDbConnection) {
        TreeMetadataServiceClient treeMetadataServiceClient = BeanProvider.getBean(TreeMetadataServiceClient.class);
        // Each metadata-based method calls loadFolderTypes itself, so every creation asks the
        // client again. The lookup must yield a folder type for BATCHES_ID, because its name is
        // read below without a null check.
        FolderType folderType = treeMetadataServiceClient.loadFolderTypes(transDbConnection).get(FolderType.BATCHES_ID);
        // The batches folder is a generic FolderEntity built from its folder type, and takes a
        // plain DbConnection rather than a TransDbConnection.
        FolderEntity batchesRootFolderEntity = new FolderEntity(folderType);
        batchesRootFolderEntity.setDbConnection(transDbConnection);
        batchesRootFolderEntity.setName(folderType.getName());
        return batchesRootFolderEntity;
    }

    public static RunsRootEntity createRunsRootFolderEntity(DbConnection transDbConnection) {
        TreeMetadataServiceClient treeMetadataServiceClient = BeanProvider.getBean(TreeMetadataServiceClient.class);
        FolderType folderType = treeMetadataServiceClient.loadFolderTypes(transDbConnection).get(FolderType.RUNS_ID);
        // Only the folder type's name is used here; the runs root itself is a dedicated entity
        // type.
        RunsRootEntity runsRootFolderEntity = new RunsRootEntity();
        runsRootFolderEntity.setName(folderType.getName());
        runsRootFolderEntity.setDbConnection(transDbConnection);
        return runsRootFolderEntity;
    }

    public static RecentRunsRootEntity createRecentRunsRootFolderEntity(TransDbConnection transDbConnection) {
        RecentRunsRootEntity runsRootFolderEntity = new RecentRunsRootEntity();
        runsRootFolderEntity.setDbConnection(transDbConnection);
        // Recent and Finished use fixed labels instead of metadata.
        runsRootFolderEntity.setName("Recent");
        return runsRootFolderEntity;
    }

    public static FinishedRunsRootEntity createFinishedRunsRootFolderEntity(TransDbConnection transDbConnection) {
        FinishedRunsRootEntity finishedRunsRootEntity = new FinishedRunsRootEntity(transDbConnection);
        finishedRunsRootEntity.setName("Finished");
        return finishedRunsRootEntity;
    }

    public static SettingsRootEntity createSettingsRootEntity(TransDbConnection transDbConnection) {
        // Settings, deployment instances, connections, icons and environments pass the connection
        // to their constructor and only set a fixed label.
        SettingsRootEntity settingsRootEntity = new SettingsRootEntity(transDbConnection);
        settingsRootEntity.setName("Settings");
        return settingsRootEntity;
    }

    public static TreeElementEntity createDeploymentInstancesRootItem(TransDbConnection transDbConnection) {
        DeploymentInstanceRootEntity deploymentInstanceRootEntity = new DeploymentInstanceRootEntity(transDbConnection);
        deploymentInstanceRootEntity.setName("Deployment Instances");
        return deploymentInstanceRootEntity;
    }

    public static ProjectsRootEntity createProjectRootFolderEntity(TransDbConnection transDbConnection) {
        TreeMetadataServiceClient treeMetadataServiceClient = BeanProvider.getBean(TreeMetadataServiceClient.class);
        // Unlike the other metadata-based roots, the projects root also takes the folder type's
        // icon id, and receives the connection both in its constructor and through
        // setDbConnection.
        ProjectsRootEntity projectsRootFolderEntity = new ProjectsRootEntity(transDbConnection);
        FolderType folderType = treeMetadataServiceClient.loadFolderTypes(transDbConnection).get(FolderType.PROJECTS_ID);
        projectsRootFolderEntity.setDbConnection(transDbConnection);
        projectsRootFolderEntity.setName(folderType.getName());
        projectsRootFolderEntity.setIconId(folderType.getIconId());
        return projectsRootFolderEntity;
    }

    public static FolderEntity createTransformations(TransDbConnection transDbConnection) {
        TreeMetadataServiceClient treeMetadataServiceClient = BeanProvider.getBean(TreeMetadataServiceClient.class);
        FolderType folderType = treeMetadataServiceClient.loadFolderTypes(transDbConnection).get(FolderType.TRANSFORMATIONS_ID);
        FolderEntity projectsRootFolderEntity = new FolderEntity(folderType);
        projectsRootFolderEntity.setDbConnection(transDbConnection);
        projectsRootFolderEntity.setName(folderType.getName());
        // Only this method copies the folder type's id onto the entity.
        projectsRootFolderEntity.setId(folderType.getId());
        return projectsRootFolderEntity;
    }

    public static ConnectionsEntity createConnectionsEntity(TransDbConnection transDbConnection) {
        ConnectionsEntity connections = new ConnectionsEntity(transDbConnection);
        connections.setName("Connections");
        return connections;
    }

    public static IconsEntity createIconsEntity(TransDbConnection transDbConnection) {
        IconsEntity icons = new IconsEntity(transDbConnection);
        icons.setName("Icon Editor");
        return icons;
    }

    public static EnvironmentsEntity createEnvironmentsEntity(TransDbConnection transDbConnection) {
        EnvironmentsEntity environments = new EnvironmentsEntity(transDbConnection);
        environments.setName("Environments");
        return environments;
    }

    /**
     * The caller supplies the group label; no metadata lookup is done.
     */
    public static DeploymentInstancesDateGroupEntity createDeploymentInstancesDateGroupEntity(String name, TransDbConnection transDbConnection) {
        DeploymentInstancesDateGroupEntity distGroupEntity = new DeploymentInstancesDateGroupEntity(transDbConnection);
        distGroupEntity.setName(name);
        return distGroupEntity;
    }
}
