package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog;

import de.datasqill.errorhandling.DatasqillError;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.domain.DomainInstance;
import de.galvevel.workbench.gui.App;
import de.galvevel.workbench.gui.concurrent.ThreadPool;
import de.galvevel.workbench.gui.editor.EditorCTL;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.trigger.ActionTriggerTableService;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.runelement.RunElementService;
import de.galvevel.workbench.gui.editor.tabs.editinfo.EditInfoLoader;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.ActionDialogModel;
import de.galvevel.workbench.gui.editor.tabs.sheet.toolbar.SheetToolbar;
import de.galvevel.workbench.gui.editor.tree.item.ConnectionItem;
import de.galvevel.workbench.gui.editor.tree.item.TreeNavigation;
import de.galvevel.workbench.gui.keyboard.HotKeyManager;
import de.galvevel.workbench.gui.util.SqlFormatterConfig;

import javafx.util.Callback;

/**
 * Factory class for the Action editor dialog. Provides static methods to open the dialog.
 */
public final class ActionDialogFactory {

	/**
	 * Only static methods are offered, so instances are never created.
	 */
	private ActionDialogFactory() {
	}

	/**
	 * Open the given action in the action editor dialog. Without a search query.
	 *
	 * @param sheetToolbar     the sheetToolbar
	 * @param action           the action to open
	 * @param isTriggerVisible if the trigger table is visible
	 * @throws DatasqillException if anything goes wrong
	 */
	public static void open(final SheetToolbar sheetToolbar, final Action action, final boolean isTriggerVisible) throws DatasqillException {
		open(sheetToolbar, action, isTriggerVisible, null);
	}

	/**
	 * Open the given action in the action editor dialog and highlight all occurrences
	 * of the given search query.
	 *
	 * @param sheetToolbar     the sheetToolbar
	 * @param action           the action to open
	 * @param isTriggerVisible if the trigger table is visible
	 * @param searchQuery      the search query or null for no highlighting
	 * @throws DatasqillException if anything goes wrong
	 */
	public static void open(final SheetToolbar sheetToolbar, final Action action, final boolean isTriggerVisible, final SearchQuery searchQuery) throws DatasqillException {
		// The controller is built and wired first, then creates the dialog. Highlighting runs on
		// that dialog, and showing comes last so the highlights are already in place when it
		// appears.
		final ActionCTL actionCTL = newActionCTL(action);
		actionCTL.createNewActionDialog(action, sheetToolbar, isTriggerVisible);
		// A null or empty query skips highlighting, which makes the three-argument overload behave
		// the same as passing null.
		if (searchQuery != null && !searchQuery.isEmpty()) {
			actionCTL.highlightAllOccurrences(searchQuery);
		}
		actionCTL.showDialog();
	}

	/**
	 * Create a new ActionCTL with all dependencies wired.
	 *
	 * @param action the action (used to resolve the domain for SQL formatting)
	 * @return the configured ActionCTL
	 * @throws DatasqillException if the action has no connection or the connection item or domain cannot be resolved
	 */
	static ActionCTL newActionCTL(final Action action) throws DatasqillException {
		final ActionCTL actionCTL = new ActionCTL();
		// A null action, or one without a database connection, goes to the else branch and throws
		// ERR_SQL_FORMATTER_NO_TRANSDB. An unwired controller is never returned.
		if (null != action && null != action.getDbConnection()) {
			final ConnectionItem connectionItem = TreeNavigation.findConnectionItem(action.getDbConnection());
			// The connection must be present in the navigation tree, because the SQL formatter
			// settings are resolved through its tree item.
			if (null == connectionItem) {
				throw new DatasqillException(new DatasqillError(DatasqillErrorID.ERR_SQL_FORMATTER_NO_CONNECTION_ITEM, "gui", "Action editor",
						"ActionDialogFactory.newActionCTL", "TransDbConnection id=" + action.getDbConnection().getId()));
			}
			final DomainInstance domain = connectionItem.getDomainInstance();
			if (null == domain) {
				throw new DatasqillException(new DatasqillError(DatasqillErrorID.ERR_SQL_FORMATTER_NO_DOMAIN, "gui", "Action editor",
						"ActionDialogFactory.newActionCTL", "TransDbConnection id=" + action.getDbConnection().getId()));
			}
			// The formatter config depends on the domain of the action's connection, so actions on
			// different domains format SQL differently.
			final SqlFormatterConfig sqlFormatterConfig = domain.sqlFormatterConfig();
			actionCTL.wire(
					BeanProvider.getBean(TransDbModel.class),
					BeanProvider.getBean(Authorization.class),
					BeanProvider.getBean(RunElementService.class),
					sqlFormatterConfig,
					BeanProvider.getBean(EditorCTL.class),
					BeanProvider.getBean(EditInfoLoader.class),
					BeanProvider.getBean(HotKeyManager.class),
					BeanProvider.getBean(ThreadPool.class)
			);
			// The app is set only after wiring has succeeded. Every failure path throws before
			// reaching this point.
			actionCTL.setApp(BeanProvider.getBean(App.class));
		} else {
			throw new DatasqillException(DatasqillErrorID.ERR_SQL_FORMATTER_NO_TRANSDB, "gui", "Action editor", "ActionDialogFactory.newActionCTL");
		}
		return actionCTL;
	}

	/**
	 * Create a controller factory callback for the action editor dialog.
	 *
	 * @param root the root ActionCTL instance
	 * @return a controller factory callback
	 */
	static Callback<Class<?>, Object> controllerFactory(final ActionCTL root) {
		return type -> {
			// isInstance is used instead of equals so that a request for ActionCTL or any of its
			// supertypes returns the shared root instance rather than a new one.
			if (type.isInstance(root)) {
				return root;
			}
			// Each request creates a fresh sub-controller wired with beans. A dialog load
			// therefore never shares these sub-controllers with another load.
			if (ActionCommonAttributesController.class.equals(type)) {
				final ActionCommonAttributesController c = new ActionCommonAttributesController();
				c.wire(BeanProvider.getBean(ActionDialogModel.class));
				return c;
			} else if (ActionDynamicAttributesController.class.equals(type)) {
				final ActionDynamicAttributesController c = new ActionDynamicAttributesController();
				c.wire(BeanProvider.getBean(ActionDialogModel.class),
						BeanProvider.getBean(TransDbModel.class),
						BeanProvider.getBean(ConnectionControlFactory.class));
				return c;
			} else if (ActionDocController.class.equals(type)) {
				// No beans are wired here. The parent controller is passed later through
				// injectActionCTL.
				return new ActionDocController();
			} else if (TriggerTableController.class.equals(type)) {
				final TriggerTableController c = new TriggerTableController();
				c.wire(BeanProvider.getBean(ActionTriggerTableService.class));
				return c;
			}
			// Any type not listed above is taken from the bean provider.
			return BeanProvider.getBean(type);
		};
	}
}
