/*
 * Builds and keeps the search toolbar's option checkboxes and, while the Suggestions box is
 * ticked, an autocompletion binding on the search field. Its entries come from the sheet shown by
 * the SheetContentView. Ticking or unticking Actions, Action SQL, Objects, Name or ID calls
 * refreshSuggestions. That call rebuilds the binding only while Suggestions is ticked. Each
 * rebuild disposes the previous binding, collects names, SQL words and ids from the current sheet
 * into a fresh SuggestionProvider, binds it, and reattaches the stored auto-completed handler.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.toolbar;

import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.DsObject;
import de.galvevel.workbench.gui.editor.tabs.sheet.SheetContentView;

import impl.org.controlsfx.autocompletion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.event.EventHandler;
import javafx.scene.control.CheckBox;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;

public class SearchFieldSettings {

    /**
     * Only actions, actionSQL, objects, name and id shape the suggestion set; dialogOpenDirectly,
     * regex and caseSensitive play no part in it here and are only exposed through the getters and
     * is-selected methods.
     */
    private CheckBox actions;
    private CheckBox actionSQL;
    private CheckBox objects;
    private CheckBox name;
    private CheckBox id;
    private CheckBox dialogOpenDirectly;
    private CheckBox regex;
    private CheckBox caseSensitive;
    private CheckBox suggestions;

    /**
     * Null until Suggestions is first ticked, and set back to null when it is unticked; every
     * rebuild replaces it with a new binding.
     */
    private AutoCompletionBinding<String> autoCompletionBinding;

    private final SheetContentView sheetContentView;
    private final SearchField searchField;

    /**
     * Kept here because each rebuild creates a new binding, so the handler must be attached again
     * every time.
     */
    private EventHandler<AutoCompletionBinding.AutoCompletionEvent<String>> autoCompletionEventEventHandler;

    public SearchFieldSettings(SheetContentView sheetContentView, SearchField searchField) {

        this.sheetContentView = sheetContentView;
        this.searchField = searchField;
        // All checkboxes exist once the constructor returns, so the getters and is-selected
        // methods never see a null field afterwards.
        initCheckBoxesForSearchSettings();
    }

    private void initCheckBoxesForSearchSettings() {
        // actions

        this.actions = new CheckBox("Actions");
        this.actions.setSelected(true);
        // Every change triggers a refresh, but refreshSuggestions does nothing while Suggestions
        // is unticked, so toggling filters costs nothing in that state.
        this.actions.selectedProperty().addListener(
                (observable, oldValue, newValue) -> this.refreshSuggestions()
        );

        this.actionSQL = new CheckBox("Action SQL");
        this.actionSQL.setSelected(true);
        this.actionSQL.selectedProperty().addListener(
                (observable, oldValue, newValue) -> this.refreshSuggestions()
        );

        this.objects = new CheckBox("Objects");
        this.objects.setSelected(true);
        this.objects.selectedProperty().addListener(
                (observable, oldValue, newValue) -> this.refreshSuggestions()
        );

        this.name = new CheckBox("Name");
        this.name.setSelected(true);
        this.name.selectedProperty().addListener(
                (observable, oldValue, newValue) -> this.refreshSuggestions()
        );

        this.id = new CheckBox("ID");
        this.id.setSelected(true);
        this.id.selectedProperty().addListener(
                (observable, oldValue, newValue) -> this.refreshSuggestions()
        );

        this.dialogOpenDirectly = new CheckBox("Open Action / Object");
        this.dialogOpenDirectly.setSelected(false);

        this.regex = new CheckBox("Regex");
        this.regex.setSelected(true);
        this.caseSensitive = new CheckBox("Case sensitive");
        this.caseSensitive.setSelected(false);

        // Disabling leaves the selected value unchanged, so actionSQLIsSelected can still be true
        // while Actions is off; the SQL suggestion branch therefore also checks actionsIsSelected.
        this.actionSQL.disableProperty().bind(this.actions.selectedProperty().not());

        this.suggestions = new CheckBox("Suggestions");
        this.suggestions.setSelected(false);
        this.suggestions.selectedProperty().addListener(
                (observable, oldValue, newValue) -> {
                    // Ticking builds a binding from the current filter state and sheet contents.
                    if (newValue) {
                        this.initPossibleSuggestions();
                    } else {
                        // Nulling the field after dispose means a later rebuild does not dispose
                        // the same binding a second time.
                        if (this.autoCompletionBinding != null) {
                            this.autoCompletionBinding.dispose();
                            this.autoCompletionBinding = null;
                        }
                        // Binding an empty set leaves the field with nothing to suggest.
                        TextFields.bindAutoCompletion(this.searchField, new HashSet<>());
                    }
                }
        );
    }

    public void refreshSuggestions() {
        if (suggestions.isSelected()) {
            this.initPossibleSuggestions();
        }
    }

    /**
     * Each call starts from scratch, so removed actions or objects and unticked categories drop
     * out of the suggestions.
     */
    private void initPossibleSuggestions() {
        // Disposing first stops the old binding from offering its entries next to the new one on
        // the same field.
        if (this.autoCompletionBinding != null) {
            this.autoCompletionBinding.dispose();
        }

        // Each category is collected into a Set before it is added, so duplicate names or ids
        // within one category appear once.
        final Set<String> possibleSuggestions = new HashSet<>();
        final SuggestionProvider<String> suggestionProvider = SuggestionProvider.create(possibleSuggestions);

        // The Name filter covers both action names and object tab names, and each is added only
        // when its own type checkbox is also ticked.
        if (nameIsSelected()) {
            if (actionsIsSelected()) {
                final Set<String> possibleActionNames = sheetContentView.getSheet().getActions().stream()
                        .map(Action::getName)
                        .collect(Collectors.toSet());
                suggestionProvider.addPossibleSuggestions(possibleActionNames);
            }

            if (objectsIsSelected()) {
                final Set<String> possibleObjectNames = sheetContentView.getSheet().getObjects().stream()
                        .map(DsObject::getTabName)
                        .collect(Collectors.toSet());
                suggestionProvider.addPossibleSuggestions(possibleObjectNames);
            }
        }

        // The SQL text is split on every non-word character: "SELECT a.id FROM t" gives SELECT, a,
        // id, FROM and t. Consecutive separators such as ", " yield an empty token, which can
        // enter the set.
        if (actionsIsSelected() && actionSQLIsSelected()) {
            final Set<String> possibleActionSql = new HashSet<>();

            sheetContentView.getSheet().getActions().stream()
                    .map(Action::getAction)
                    .forEach(action -> {
                        List<String> list = new ArrayList<>();

                        // An action without SQL adds nothing.
                        if (action != null) {
                            list = Arrays.asList(action.split("\\W"));
                        }

                        possibleActionSql.addAll(list);
                    });
            suggestionProvider.addPossibleSuggestions(possibleActionSql);
        }

        // Ids become decimal strings. The cast requires every action's and object's key to be a
        // MappedLongPrimaryKey; any other key type throws ClassCastException here.
        if (idIsSelected()) {
            if (actionsIsSelected()) {
                final Set<String> possibleActionId = sheetContentView.getSheet().getActions().stream()
                        .map(action -> Long.toString(((MappedLongPrimaryKey) action.getMappedPK()).getId()))
                        .collect(Collectors.toSet());
                suggestionProvider.addPossibleSuggestions(possibleActionId);
            }

            if (objectsIsSelected()) {
                final Set<String> possibleObjectId = sheetContentView.getSheet().getObjects().stream()
                        .map(object -> Long.toString(((MappedLongPrimaryKey) object.getMappedPK()).getId()))
                        .collect(Collectors.toSet());
                suggestionProvider.addPossibleSuggestions(possibleObjectId);
            }
        }

        this.autoCompletionBinding = TextFields.bindAutoCompletion(this.searchField, suggestionProvider);

        // A handler registered after the last rebuild reaches the field only at the next rebuild.
        if (autoCompletionEventEventHandler != null) {
            this.autoCompletionBinding.setOnAutoCompleted(autoCompletionEventEventHandler);
        }
    }

    /**
     * Only stores the handler; a binding that already exists keeps whatever handler it had until
     * the next rebuild.
     */
    public void setOnAutoCompleted(EventHandler<AutoCompletionBinding.AutoCompletionEvent<String>> autoCompletionEventEventHandler) {
        this.autoCompletionEventEventHandler = autoCompletionEventEventHandler;
    }

    public CheckBox getActions() {
        return actions;
    }

    public CheckBox getActionSQL() {
        return actionSQL;
    }

    public CheckBox getObjects() {
        return objects;
    }

    /**
     * The given checkbox is used as is: this class adds no refresh listener to it.
     */
    public void setObjects(CheckBox objects) {
        this.objects = objects;
    }

    public CheckBox getName() {
        return name;
    }

    /**
     * As with setObjects, no refresh listener is added to the replacement checkbox.
     */
    public void setName(CheckBox name) {
        this.name = name;
    }

    public CheckBox getId() {
        return id;
    }

    public CheckBox getDialogOpenDirectly() {
        return dialogOpenDirectly;
    }

    public CheckBox getRegex() {
        return regex;
    }

    public CheckBox getSuggestions() {
        return suggestions;
    }

    public CheckBox getCaseSensitive() {
        return caseSensitive;
    }

    /**
     * Exposes the live property so others can bind to or observe the Regex box rather than poll
     * regexIsSelected.
     */
    public BooleanProperty regexSelectedProperty() {
        return regex.selectedProperty();
    }

    /**
     * These read the checkbox state at call time, so the result always reflects the current UI.
     */
    public boolean actionsIsSelected() { return actions.isSelected(); }

    public boolean idIsSelected() {
        return id.isSelected();
    }

    public boolean nameIsSelected() {
        return name.isSelected();
    }

    public boolean actionSQLIsSelected() { return actionSQL.isSelected(); }

    public boolean regexIsSelected() { return regex.isSelected(); }

    public boolean caseSensitiveIsSelected() { return caseSensitive.isSelected(); }

    public boolean objectsIsSelected() {
        return objects.isSelected();
    }

    public boolean dialogOpenDirectlyIsSelected() {
        return dialogOpenDirectly.isSelected();
    }
}
