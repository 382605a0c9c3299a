package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog;

import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.controls.dialog.markdown.MarkdownWebviewView;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.tree.item.ConnectionItem;
import de.galvevel.workbench.gui.editor.tree.item.TreeNavigation;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

/**
 * Documentation sub-controller. Owns the markdown preview area, the expand button
 * ("Edit" or "Show") and the docPane embedding.
 */
public class ActionDocController {

	@FXML
	private Pane docPane;

	@FXML
	private Button docExpandButton;

	@FXML
	private Label docLabel;

	private ActionCTL actionCTL;

	private MarkdownWebviewView markdownWebviewView;

	private final BooleanProperty editableProperty = new SimpleBooleanProperty(false);

	/**
	 * Inject the parent controller.
	 *
	 * @param actionCTL the parent controller
	 */
	public void injectActionCTL(final ActionCTL actionCTL) {
		this.actionCTL = actionCTL;
	}

	/**
	 * Initialize the action documentation area.
	 * Create the markdown webview and embed it in the doc area.
	 *
	 * @param action the action
	 */
	public void initActionDocArea(final Action action) {
		markdownWebviewView = new MarkdownWebviewView();
		// If the action has no connection, or its connection is not found in the tree, the preview
		// receives a null domain.
		final ConnectionItem connectionItem = action.getDbConnection() != null ? TreeNavigation.findConnectionItem(action.getDbConnection()) : null;
		markdownWebviewView.getPresenter().setDomainInstance(connectionItem != null ? connectionItem.getDomainInstance() : null);
		markdownWebviewView.getPresenter().setDocumentationProperty(action.documentationProperty());

		// The pane is cleared first so that calling init again replaces the webview instead of
		// stacking a second one.
		docPane.getChildren().clear();
		docPane.getChildren().add(markdownWebviewView.getView());

		docExpandButton.setOnAction(e -> actionCTL.openDocDialog());
		docExpandButton.setTooltip(new BeautyToolTip("Documentation"));

		docLabel.setText("Documentation");

		// The flag follows the parent's editable state through the binding, so it cannot be set
		// directly.
		editableProperty.bind(actionCTL.editableProperty());
		// The initial text is set here because the listener fires only on later changes.
		docExpandButton.setText(editableProperty.get() ? "Edit" : "Show");
		editableProperty.addListener((observable, oldValue, newValue) -> docExpandButton.setText(newValue ? "Edit" : "Show"));
	}

	/**
	 * Update the markdown webview with the given documentation, creating it if none exists.
	 *
	 * @param documentation the tracked documentation property
	 */
	public void updateActionDocArea(final StringProperty documentation) {
		// After cleanUp, or before init, a new webview is created and attached to the given
		// property. Otherwise only the current text is pushed to the existing view.
		if (markdownWebviewView == null) {
			markdownWebviewView = new MarkdownWebviewView();
			markdownWebviewView.getPresenter().setDomainInstance(actionCTL.documentationDomainInstance());
			markdownWebviewView.getPresenter().setDocumentationProperty(documentation);
		} else {
			markdownWebviewView.getPresenter().update(documentation.getValue());
		}
	}

	/**
	 * Clean up the markdown webview and release resources.
	 */
	public void cleanUp() {
		if (markdownWebviewView != null) {
			markdownWebviewView.getPresenter().cleanUp();
		}
		// The field is cleared so that a later update recreates the view and highlighting does
		// nothing until then.
		markdownWebviewView = null;
	}

	/**
	 * If a SearchQuery is submitted, highlight the search text in the markdown preview.
	 *
	 * @param searchQuery a search query that says what to search for
	 */
	public void highlightSearchText(final SearchQuery searchQuery) {
		// Before init or after cleanUp there is no preview, so the call is silently ignored.
		if (markdownWebviewView != null) {
			markdownWebviewView.getPresenter().highlightSearchText(searchQuery);
		}
	}
}
