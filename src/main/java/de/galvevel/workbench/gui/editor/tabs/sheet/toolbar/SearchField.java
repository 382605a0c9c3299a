/*
 * Searches a sheet's actions and objects from a toolbar text field and lets the user jump to a
 * hit. Pressing Enter or picking an autocompleted suggestion runs a Searcher with the flags held
 * in SearchFieldSettings. A single hit is opened directly; otherwise a pop-over lists the hits as
 * hyperlinks. Following a hit selects its node, scrolls the sheet view to it and, if the setting
 * is on, opens its dialog through NodeClickManager. A second pop-over on the left icon holds the
 * setting controls, and a static helper gives any text field a fading clear button.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.toolbar;

import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.DsObject;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.VNodeCreator;
import de.galvevel.workbench.gui.editor.tabs.sheet.SheetContentView;
import de.galvevel.workbench.gui.editor.tabs.sheet.vworkflow.NodeClickManager;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;

import eu.mihosoft.vrl.workflow.VNode;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.geometry.Orientation;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.controlsfx.control.PopOver;
import org.controlsfx.control.textfield.CustomTextField;
import org.springframework.lang.NonNull;

public class SearchField extends CustomTextField {

    private final SheetContentView sheetContentView;
    private final SheetToolbar sheetToolbar;
    private final NodeClickManager nodeClickManager;
    private final SearchFieldSettings searchFieldSettings;
    private final PopOver searchResultPopOver;
    /**
     * Not final because it is assigned in createPopOverForSettings, so it stays null until that
     * call in the constructor; the key and focus handlers still check for null.
     */
    private PopOver settingPopOver;

    public SearchField(Sheet sheet, SheetContentView sheetContentView, SheetToolbar sheetToolbar) {
        this.sheetContentView = sheetContentView;
        this.sheetToolbar = sheetToolbar;
        nodeClickManager = BeanProvider.getBean(NodeClickManager.class);

        // The right slot of this field holds the clear button.
        setupClearButtonField(this, rightProperty());

        // One Searcher is bound to this sheet and captured by the Enter and autocompletion
        // handlers below.
        Searcher searcher = new Searcher(sheet);

        searchResultPopOver = new PopOver(this);
        searchResultPopOver.setTitle("      Search Results");
        searchResultPopOver.setHeaderAlwaysVisible(true);
        searchResultPopOver.setArrowLocation(PopOver.ArrowLocation.TOP_CENTER);

        searchFieldSettings = new SearchFieldSettings(sheetContentView, this);
        // A chosen completion is searched with the completion text itself rather than with the
        // field's current text.
        searchFieldSettings.setOnAutoCompleted(event -> showResults(searcher, event.getCompletion()));
        promptTextProperty().bind(Bindings.when(searchFieldSettings.regexSelectedProperty())
                .then("Search with Regex")
                .otherwise("Search"));

        // Enter runs the search; any other key hides both pop-overs, so stale results vanish as
        // soon as the user edits the query.
        setOnKeyPressed(ke -> {
            switch (ke.getCode()) {
                case ENTER:
                    showResults(searcher, getText());
                    break;
                default:
                    searchResultPopOver.hide();

                    if (settingPopOver != null) {
                        settingPopOver.hide();
                    }
            }
        });

        setLeft(IconService.getIconAsImageView(IconSize.PIX16, Icon.SEARCH_ARROW));
        // Must follow setLeft, because the settings pop-over is anchored to the icon node and its
        // owner may not be null.
        createPopOverForSettings(getLeft());

        // Clicking the search icon opens the settings; settingPopOver was created on the line
        // above, so it is non-null here.
        leftProperty().getValue().setOnMouseClicked(e -> settingPopOver.show(getLeft()));

        // Only gaining focus is handled: both pop-overs close and the suggestion list is rebuilt
        // from the current settings.
        focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                searchResultPopOver.hide();

                if (settingPopOver != null) {
                    settingPopOver.hide();
                }

                searchFieldSettings.refreshSuggestions();
            }
        });

        getLeft().setCursor(Cursor.HAND);
    }

    /**
     * Uses the field's current text and the case-sensitivity flag; the query is handed to the
     * dialog opened for a hit.
     */
    private SearchQuery getSearchQuery() {
        return new SearchQuery(getText(), searchFieldSettings.caseSensitiveIsSelected());
    }

    /**
     * A category left unchecked leaves its list empty. The id, name, regex and case flags go to
     * both searches, and the SQL flag only to actions. For example, with actions off, objects on
     * and one matching object, the total is 1 and that object is opened directly.
     */
    private void showResults(Searcher searcher, String text) {
        List<Action> actionResults = new ArrayList<>();
        if (searchFieldSettings.actionsIsSelected()) {
            actionResults.addAll(searcher.searchActions(
                    text,
                    searchFieldSettings.idIsSelected(),
                    searchFieldSettings.nameIsSelected(),
                    searchFieldSettings.actionSQLIsSelected(),
                    searchFieldSettings.regexIsSelected(),
                    searchFieldSettings.caseSensitiveIsSelected()));
        }

        List<DsObject> dsObjectResults = new ArrayList<>();
        if (searchFieldSettings.objectsIsSelected()) {
            dsObjectResults.addAll(searcher.searchObjects(
                    text,
                    searchFieldSettings.idIsSelected(),
                    searchFieldSettings.nameIsSelected(),
                    searchFieldSettings.regexIsSelected(),
                    searchFieldSettings.caseSensitiveIsSelected()));
        }

        showPopOverForResults(actionResults, dsObjectResults);
    }

    /**
     * The order of the children fixes the layout: the categories, then the fields to match, then
     * the advanced options, with separators between the groups.
     */
    private void createPopOverForSettings(@NonNull Node owner) {
        settingPopOver = new PopOver(owner);
        settingPopOver.setTitle("      Search Settings");
        settingPopOver.setHeaderAlwaysVisible(true);
        settingPopOver.setArrowLocation(PopOver.ArrowLocation.TOP_LEFT);

        VBox vboxForSetting = new VBox(invisibleSeparator(), new Separator(Orientation.HORIZONTAL),
                makeVSpace(searchFieldSettings.getActions()),
                makeVSpace(searchFieldSettings.getObjects()),
                new Separator(Orientation.HORIZONTAL),
                makeVSpace(searchFieldSettings.getId()),
                makeVSpace(searchFieldSettings.getName()),
                makeVSpace(searchFieldSettings.getActionSQL()),
                new Separator(Orientation.HORIZONTAL),
                makeVSpace(new Label("Advanced Options")),
                makeVSpace(searchFieldSettings.getDialogOpenDirectly()),
                makeVSpace(searchFieldSettings.getRegex()),
                makeVSpace(searchFieldSettings.getCaseSensitive()),
                makeVSpace(searchFieldSettings.getSuggestions()),
                new Separator(Orientation.HORIZONTAL));

        settingPopOver.setContentNode(vboxForSetting);
    }

    /**
     * The content node is replaced on every call by a new scroll pane capped at 500 pixels, so
     * earlier results never remain.
     */
    private void showPopOverForResults(List<Action> actionResults, List<DsObject> dsObjectResults) {
        VBox actionsBox = new VBox(invisibleSeparator(), new Separator(Orientation.HORIZONTAL));

        searchResultPopOver.requestFocus();
        ScrollPane scrollPane = new ScrollPane(actionsBox);
        scrollPane.setMaxHeight(500);
        searchResultPopOver.setContentNode(scrollPane);

        // A single hit is opened directly instead of listing it
        if (actionResults.size() + dsObjectResults.size() == 1) {
            // A total of zero also takes the else branch, which shows the pop-over with empty
            // Actions and Objects sections.
            if (actionResults.size() == 1) {
                openHyperLink(actionResults.get(0));
            } else {
                openHyperLink(dsObjectResults.get(0));
            }
        } else {
            searchResultPopOver.show(this);

            actionsBox.getChildren().add(makeVSpace(new Label("Actions")));
            addActions(actionResults, actionsBox);

            actionsBox.getChildren().add(new Separator(Orientation.HORIZONTAL));

            actionsBox.getChildren().add(makeVSpace(new Label("Objects")));
            addObjects(dsObjectResults, actionsBox);

            actionsBox.getChildren().add(new Separator(Orientation.HORIZONTAL));

            // Clears the current selection first, so that afterwards exactly the listed hits are
            // selected; unlike opening a single hit, it does not scroll.
            Hyperlink selectAllLink = new EnterLink("Select all results");
            selectAllLink.setOnAction(e -> {
                sheetContentView.getVWorkflowBuilder().unselectAllNodes();
                for (Action action : actionResults) {
                    action.getLayout().getvNode().requestSelection(true);
                }
                for (DsObject dsObject : dsObjectResults) {
                    dsObject.getLayout().getvNode().requestSelection(true);
                }
            });
            actionsBox.getChildren().add(makeVSpace(selectAllLink));

            // The handler sits on the box that holds the links, so the arrow keys work while any
            // link inside it has focus.
            setArrowUpDownHandler(actionsBox);
        }

        // Whenever the settings pop-over opens or closes, an open results pop-over is hidden.
        settingPopOver.showingProperty().addListener((observable, oldValue, newValue) -> {
            if (searchResultPopOver.isShowing()) {
                searchResultPopOver.hide();
            }
        });

        // The results pop-over closes as soon as it loses focus; focus was requested for it above.
        searchResultPopOver.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                searchResultPopOver.hide();
            }
        });
    }

    private void addObjects(List<DsObject> dsObjectResults, VBox actionsBox) {
        for (DsObject o : dsObjectResults) {
            // Objects are labelled by their tab name, and actions by their name.
            Hyperlink objectLink = new EnterLink(getHyperLinkText(o.getTabName(), o.getMappedPK().getId()));

            setOnHyperlinkClick(objectLink, o);
            actionsBox.getChildren().add(makeVSpace(objectLink));
        }
    }

    private void addActions(List<Action> actionResults, VBox actionsBox) {
        for (Action a : actionResults) {
            Hyperlink actionLink = new EnterLink(getHyperLinkText(a.getName(), a.getMappedPK().getId()));

            setOnHyperlinkClick(actionLink, a);
            actionsBox.getChildren().add(makeVSpace(actionLink));
        }
    }

    /**
     * A null or blank name falls back to the id: a name of "  " with id 42 gives "[no name] id:
     * 42".
     */
    private String getHyperLinkText(String objectName, long id) {
        return objectName == null || objectName.trim().isEmpty()
                ? "[no name] id: " + id
                : objectName;
    }

    /**
     * Unselects all nodes first, so the target ends up as the only selected node, and then scrolls
     * the sheet view to it.
     */
    public void selectNScrollToNode(VNodeCreator actionOrObject) {
        VNode vNode = actionOrObject.getLayout().getvNode();
        sheetContentView.getVWorkflowBuilder().unselectAllNodes();
        vNode.requestSelection(true);
        sheetContentView.scrollToVNode(vNode);
    }

    /**
     * Invisible vertical separators on both sides pad the node horizontally; setVisible(false)
     * hides them but leaves them in the layout, so they still take up space.
     */
    private Node makeVSpace(Node node) {
        Separator separator = new Separator(Orientation.VERTICAL);
        separator.setVisible(false);

        Separator separator2 = new Separator(Orientation.VERTICAL);
        separator2.setVisible(false);

        return new HBox(separator, node, separator2);
    }

    /**
     * Static so that any TextField can reuse it; the style classes are the hooks a stylesheet uses
     * to draw the button.
     */
    public static void setupClearButtonField(TextField inputField, ObjectProperty<Node> rightProperty) {
        inputField.getStyleClass().add("clearable-field");

        final Region clearButton = new Region();
        clearButton.getStyleClass().addAll("graphic");

        final StackPane clearButtonPane = new StackPane(clearButton);
        clearButtonPane.getStyleClass().addAll("clear-button");
        // The pane starts transparent, and its opacity serves as its shown or hidden state.
        clearButtonPane.setOpacity(0.0);
        clearButtonPane.setCursor(Cursor.DEFAULT);
        clearButtonPane.setOnMouseReleased(e -> inputField.clear());
        // Bound to editable, so a read-only field neither shows the button nor keeps room for it.
        clearButtonPane.managedProperty().bind(inputField.editableProperty());
        clearButtonPane.visibleProperty().bind(inputField.editableProperty());

        rightProperty.set(clearButtonPane);

        final FadeTransition fader = new FadeTransition(Duration.millis(350), clearButtonPane);
        fader.setCycleCount(1);

        // The fade only starts when the text changes between empty and non-empty. Typing "a" into
        // an empty field fades the button from 0 to 1 over 350 ms; typing "b" next finds an
        // opacity above 0 and does nothing. A fade still in progress counts as visible.
        inputField.textProperty().addListener(new InvalidationListener() {
            @Override public void invalidated(Observable observable) {
                final String text = inputField.getText();
                final boolean isTextEmpty = text == null || text.isEmpty();
                final boolean isButtonVisible = fader.getNode().getOpacity() > 0;

                if (isTextEmpty && isButtonVisible) {
                    setButtonVisible(false);
                } else if (! isTextEmpty && ! isButtonVisible) {
                    setButtonVisible(true);
                }
            }

            private void setButtonVisible(boolean visible) {
                fader.setFromValue(visible ? 0.0 : 1.0);
                fader.setToValue(visible ? 1.0 : 0.0);
                fader.play();
            }
        });
    }

    /**
     * Clicking a link, or pressing Enter on an EnterLink, goes the same way as a single hit.
     */
    private void setOnHyperlinkClick(Hyperlink link, VNodeCreator actionOrObject) {
        link.setOnAction(e -> {
            openHyperLink(actionOrObject);
        });
    }

    /**
     * Selecting and scrolling always happen. A dialog opens only when the setting is checked, and
     * only for an Action or a DsObject; any other VNodeCreator is just selected and shown.
     */
    private void openHyperLink(VNodeCreator actionOrObject) {
        selectNScrollToNode(actionOrObject);

        if (searchFieldSettings.dialogOpenDirectlyIsSelected()) {
            if (actionOrObject instanceof Action) {
                this.nodeClickManager.openActionDialog(sheetToolbar, ((Action) actionOrObject), getSearchQuery());
            } else if (actionOrObject instanceof DsObject) {
                this.nodeClickManager.openObjectDialog(((DsObject) actionOrObject), sheetToolbar, getSearchQuery());
            }
        }
    }

    /**
     * DOWN moves focus to the next link and UP to the previous one, in the order lookupAll returns
     * them. At either end of the list, or when no link has focus, the key does nothing.
     */
    private void setArrowUpDownHandler(Node node) {
        node.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.DOWN)) {
                List<Node> links = new ArrayList<>(node.lookupAll(".hyperlink"));

                for (int i = 0; i < links.size(); i++) {
                    if (links.get(i).isFocused() && i + 1 < links.size()) {
                        (links.get(i + 1)).requestFocus();
                        return;
                    }
                }
            } else if (event.getCode().equals(KeyCode.UP)) {
                List<Node> links = new ArrayList<>(node.lookupAll(".hyperlink"));

                for (int i = 0; i < links.size(); i++) {
                    if (i > 0 && links.get(i).isFocused()) {
                        (links.get(i - 1)).requestFocus();
                        return;
                    }
                }
            }
        });
    }

    /**
     * Gives the content some top spacing without drawing a line.
     */
    private Separator invisibleSeparator() {
        Separator invisibleSeparator = new Separator(Orientation.HORIZONTAL);
        invisibleSeparator.setVisible(false);
        return invisibleSeparator;
    }

    /**
     * Makes Enter fire the link's action the same way a click does, so the user can move through
     * the results with the arrow keys and open one by pressing Enter.
     */
    static class EnterLink extends Hyperlink {
        public EnterLink(String text) {
            super(text);

            setOnKeyPressed(e -> {
                if (e.getCode().equals(KeyCode.ENTER)) {
                    fire();
                }
            });
        }
    }
}
