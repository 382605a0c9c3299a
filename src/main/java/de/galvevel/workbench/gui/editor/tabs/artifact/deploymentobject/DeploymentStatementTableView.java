/*
 * Shows the condition statements of one deployment version as a two-column table: a fixed-width
 * action column with remove and insert buttons, and a statement column that stacks an optional
 * existence condition, a drop check box and an HTML rendering of the statement list. Double clicks
 * open tab-scoped dialogs for conditions and statements, and saving them writes back into the
 * ConditionStatement objects and marks artifactContentCTL dirty. Statement HTML comes from a
 * Freemarker template, with search matches wrapped in highlight spans and re-rendered whenever
 * searchQueryProperty changes. setItems(DeploymentVersionEntry) binds the table to the entry's own
 * list, so row inserts and removals change that list directly.
 */
package de.galvevel.workbench.gui.editor.tabs.artifact.deploymentobject;

import com.fasterxml.jackson.core.type.TypeReference;

import de.datasqill.entity.deployment.ConditionStatement;
import de.datasqill.entity.deployment.DeploymentCondition;
import de.datasqill.entity.deployment.DeploymentEntity;
import de.datasqill.entity.deployment.DeploymentVersionEntry;
import de.datasqill.util.HJsonUtil;
import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.workbench.freemarker.FreemarkerConfig;
import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.controls.dialog.DialogModality;
import de.galvevel.workbench.gui.controls.dialog.basedialog.EditSaveCancelToolbarDialog;
import de.galvevel.workbench.gui.controls.dialog.sql.ClobDialogBuilder;
import de.galvevel.workbench.gui.controls.util.TableUtil;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.artifact.ArtifactContentCTL;
import de.galvevel.workbench.gui.util.UserInputUtil;
import de.galvevel.workbench.log.LogUtilities;

import freemarker.template.Template;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.event.Event;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.util.Callback;

public class DeploymentStatementTableView extends TableView<ConditionStatement>
{
   private static final Logger LOGGER = Logger.getLogger(DeploymentStatementTableView.class.getName());
   /**
    * Cell values are the statements serialized as a readable HJSON string; the cell factory uses
    * this value only to tell empty rows from filled ones.
    */
   final TableColumn<ConditionStatement, String> statementsColumn = new TableColumn<>("Statements");
   /**
    * Typed Void because its cells hold only buttons and need no value from the row.
    */
   final TableColumn<ConditionStatement, Void> actionColumn = new TableColumn<>();
   private final ArtifactContentCTL artifactContentCTL;
   private final DeploymentEntity deploymentEntity;
   private final DeploymentVersionEntry versionEntry;
   private final ObjectProperty<SearchQuery> searchQueryProperty;
   /**
    * Stays null when the template could not be loaded; renderStatementAsHtml then falls back to a
    * plain escaped pre block.
    */
   private final Template deploymentStatementTemplate;
   /**
    * Holds the first statement box the cell factory built, so triggerEditFirstStatement has a
    * target; it is set once and not reset when cells are rebuilt.
    */
   private VBox firstStatementBox;
   /**
    * Set to true by highlightAllOccurrences when a render finds a match; no shown code sets it
    * back to false.
    */
   private final BooleanProperty containsSearchQueryProperty = new SimpleBooleanProperty(false);

   public DeploymentStatementTableView(ArtifactContentCTL artifactContentCTL, DeploymentEntity deploymentEntity, DeploymentVersionEntry versionEntry, ObjectProperty<SearchQuery> searchQueryPropery) {
      this.artifactContentCTL = artifactContentCTL;
      this.deploymentEntity = deploymentEntity;
      this.versionEntry = versionEntry;
      this.searchQueryProperty = searchQueryPropery;
      // A failed template load is logged and shown to the user, and construction continues with a
      // null template.
      Template template = null;
      try {
         template = FreemarkerConfig.getTemplate("deployment-statement.ftl");
      } catch (Exception e) {
         LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load deployment statement template", e);
      }
      this.deploymentStatementTemplate = template;
      initTableColumns();
      TableUtil.configureExpandingTable(this);
      // When the artifact enters edit mode with an empty table, a blank statement is inserted so
      // the user has a row to edit.
      artifactContentCTL.editableProperty().addListener((observable, oldValue, newValue) ->
      {
         if (newValue && getItems().isEmpty())
         {
            createNewItem(0);
         }
      });

   }


   /**
    * Inserts a blank statement at the given position, selects it, scrolls to it and marks the
    * artifact dirty; index must lie between 0 and the item count, or the list insert throws.
    */
   private ConditionStatement createNewItem(int index)
   {
      ConditionStatement conditionStatement = new ConditionStatement();
      getItems().add(index, conditionStatement);
      getSelectionModel().select(conditionStatement);
      scrollTo(conditionStatement);
      artifactContentCTL.setDirty(true);
      return conditionStatement;
   }

   /**
    * Without a condition, or with a condition whose exists flag is null, the box holds only an add
    * button. Otherwise it reads, for example with type TABLE, schema S, name T and exists false,
    * as "if TABLE S.T not exists" followed by a delete button.
    */
   private HBox createConditionBox(ConditionStatement conditionStatement, int index)
   {
      DeploymentCondition deploymentCondition = conditionStatement.getCondition();
      HBox hBox = new HBox();
      hBox.setSpacing(5);
      hBox.setAlignment(Pos.BASELINE_LEFT);
      if (deploymentCondition == null || deploymentCondition.isExists() == null)
      {
         addDeploymentConditionButton(hBox, index);
      }
      else
      {
         String type = deploymentCondition.getObject().getType();
         Text ifText = new Text("if " + (type != null && !type.isBlank() ? type : "object"));
         ifText.setStyle("-fx-font-weight: bold;");
         Text conditionText = getConditionText(deploymentCondition);
         Text existsText = new Text();
         if (Objects.equals(Boolean.TRUE, deploymentCondition.isExists()))
         {
            existsText.setText("exists");
         }
         else
         {
            existsText.setText("not exists");
         }
         existsText.setStyle("-fx-font-weight: bold;");
         Button removeButton = new Button("\uD83D\uDDD1");
         removeButton.visibleProperty().bind(artifactContentCTL.editableProperty());
         removeButton.setOnAction(event ->
         {
            // The dialog defaults to NO, so the condition is cleared only on an explicit YES.
            Optional<ButtonType> buttonType = DialogDefault.yesNoDialog("Are you sure?", "Deleting condition!",
                  ButtonType.NO, artifactContentCTL.getOwnerTab());
            if (buttonType.isPresent() && buttonType.get() == ButtonType.YES)
            {
               conditionStatement.setCondition(null);
               artifactContentCTL.setDirty(true);
               refresh();
            }
         });
         // An empty object path is left out so the line reads "if TABLE exists" without an empty
         // text node.
         if (conditionText.getText().isEmpty())
         {
            hBox.getChildren().addAll(ifText, existsText, removeButton);
         }
         else
         {
            hBox.getChildren().addAll(ifText, conditionText, existsText, removeButton);
         }
         // The existing condition is already attached to the statement, so no onSaved callback is
         // needed.
         hBox.setOnMouseClicked(event ->
         {
            if (UserInputUtil.isPrimaryDoubleClick(event))
            {
               editCondition(deploymentCondition, false, null);
            }
         });
         VBox.setVgrow(hBox, Priority.ALWAYS);
      }
      return hBox;
   }

   /**
    * The add button is disabled outside edit mode; it creates the condition only after the edit
    * dialog is saved.
    */
   private void addDeploymentConditionButton(HBox vBox, int index)
   {
      Button add = new Button("+");
      add.setTooltip(new BeautyToolTip("Add a condition to this statement."));
      add.disableProperty().bind(artifactContentCTL.editableProperty().not());
      add.setOnAction(event ->
      {
         DeploymentCondition deploymentCondition = new DeploymentCondition();
         // The new condition is attached to the row only in the save callback, so cancelling the
         // dialog discards it.
         editCondition(deploymentCondition, true, () ->
         {
            // this Runnable gets executed when a new condition shall be saved.
            ConditionStatement conditionStatement = getItems().get(index);
            conditionStatement.setCondition(deploymentCondition);
            refresh();
         });
      });
      vBox.getChildren().add(add);
   }

   /**
    * isNew marks the presenter dirty up front so a freshly created condition counts as a change;
    * presenter dirtiness is forwarded to the artifact.
    */
   private void editCondition(DeploymentCondition deploymentCondition, boolean isNew, Runnable onSaved)
   {
      ConditionEditView conditionEditView = new ConditionEditView(deploymentCondition, artifactContentCTL);
      conditionEditView.getPresenter().setDirty(isNew);
      ConditionEditCTL conditionEditCTL = conditionEditView.getPresenter();
      conditionEditCTL.isDirty().addListener((observable, oldValue, newValue) ->
      {
         if (newValue)
         {
            artifactContentCTL.setDirty(true);
         }
      });
      // The dialog gets the inverted and the plain editable property plus an action that switches
      // the artifact into edit mode.
      EditSaveCancelToolbarDialog editSaveCancelToolbarDialog = new EditSaveCancelToolbarDialog("Edit", conditionEditView,
            artifactContentCTL.editableProperty().not(), artifactContentCTL.editableProperty(),
            actionEvent -> artifactContentCTL.enterEditMode());
      showTabScoped(editSaveCancelToolbarDialog, () ->
      {
         // Only a SAVE result commits: the presenter saves first, then onSaved attaches a new
         // condition, then the table refreshes; any exception is logged and shown.
         if (editSaveCancelToolbarDialog.getResult() == EditSaveCancelToolbarDialog.SAVE)
         {
            try
            {
               conditionEditCTL.onSave();
               if (onSaved != null)
               {
                  onSaved.run();
               }
               refresh();
            } catch (Exception e)
            {
               LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save deployment condition", e);
            }
         }
      });
   }

   /**
    * Without an owner tab the dialog is shown with its default modality and is not tracked;
    * onHidden is registered before show so it runs when the dialog closes.
    */
   private void showTabScoped(EditSaveCancelToolbarDialog dialog, Runnable onHidden)
   {
      EditorTab<?> ownerTab = artifactContentCTL.getOwnerTab();
      if (ownerTab != null)
      {
         dialog.configureDialogModality(DialogModality.TAB_SCOPED, ownerTab);
         ownerTab.trackDialog(dialog);
      }
      if (onHidden != null)
      {
         dialog.setOnHidden(event -> onHidden.run());
      }
      dialog.show();
   }

   private void initTableColumns() {
      statementsColumn.setCellValueFactory(cellData ->
      {
         List<String> statements = cellData.getValue().getStatements();
         String hJsonStatement = "";
         try
         {
            // On a serialization error the cell value stays the empty string.
            hJsonStatement = HJsonUtil.writeToReadableList(statements);
         } catch (IOException e)
         {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load deployment statement", e);
         }
         return new SimpleStringProperty(hJsonStatement);
      });

      statementsColumn.setCellFactory(column -> new TableCell<>()
      {
         @Override
         protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // Clearing both text and graphic keeps reused cells from showing a previous row's
            // content.
            if (empty || item == null) {
               setText(null);
               setGraphic(null);
            } else {
               // The graphic is rebuilt from the row's ConditionStatement on each update, not from
               // the string value.
               TableRow<ConditionStatement> tableRow = getTableRow();
               if (tableRow != null)
               {
                  ConditionStatement conditionStatement = tableRow.getItem();
                  if (conditionStatement != null)
                  {
                     // Content to display in statements cell
                     HBox conditionBox = createConditionBox(conditionStatement, getIndex());
                     VBox statementBox = new VBox();
                     if (firstStatementBox == null) {
                        firstStatementBox = statementBox; // remember the first statement box for triggerEditFirstStatement()
                     }
                     CheckBox drop = createAndRegisterDropCheckBox(conditionStatement);
                     WebView statementView = createAndRegisterStatementText(conditionStatement, statementBox);
                     statementBox.getChildren().addAll(drop, statementView);

                     VBox vBox = new VBox();
                     vBox.getChildren().addAll(conditionBox, statementBox);
                     setGraphic(vBox);
                  }
               }
            }
         }
      });

      actionColumn.setCellFactory(column -> new TableCell<>()
      {
         // Buttons are created once per cell and reused as the cell moves between rows.
         private final Button removeButton = new Button("\uD83D\uDDD1");
         private final Button addButton = new Button("\u21AA+");
         private final VBox buttonsPane = new VBox(removeButton, addButton);

         {
            removeButton.setPrefWidth(40);
            addButton.setPrefWidth(40);
            removeButton.disableProperty().bind(artifactContentCTL.editableProperty().not());
            addButton.disableProperty().bind(artifactContentCTL.editableProperty().not());
            removeButton.setOnAction(event ->
            {
               // Removes the row at the cell's current index without confirmation.
               ConditionStatement conditionStatement = getTableView().getItems().get(getIndex());
               getItems().remove(conditionStatement);
               artifactContentCTL.setDirty(true);
            });
            addButton.setOnAction(event ->
            {
               int index = getIndex();
               // Inserts the blank statement directly below this row.
               createNewItem(index + 1);
            });
         }

         @Override
         protected void updateItem(Void item, boolean empty)
         {
            super.updateItem(item, empty);
            if (empty)
            {
               setGraphic(null);
            } else
            {
               setGraphic(buttonsPane);
            }
         }
      });

      statementsColumn.setPrefWidth(200.0);
      // Min, max and preferred width are all 60, so the action column never resizes.
      final int actionColumnSize = 60;
      actionColumn.setMinWidth(actionColumnSize);
      actionColumn.setMaxWidth(actionColumnSize);
      actionColumn.setPrefWidth(actionColumnSize);
      // The action column is added first, so it sits to the left of the statements.
      getColumns().addAll(actionColumn, statementsColumn);
   }

   /**
    * Triggers editing of the first SQL statement in the table, if such statement exists.
    */
   void triggerEditFirstStatement()
   {
      // The synthetic event is a primary-button MOUSE_CLICKED with click count 2, delivered to the
      // box that carries the statement edit handler.
      if (firstStatementBox != null)
      {
         // fire event statementsColumn cell mouse event editing the cell
         Event.fireEvent(firstStatementBox, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 2, false, false, false, false, true, false, false, true, false, false, null));
      }
   }

   /**
    * The listener writes the drop flag straight into the statement; the box is also registered as
    * an input of the artifact controller.
    */
   private CheckBox createAndRegisterDropCheckBox(ConditionStatement conditionStatement)
   {
      CheckBox drop = new CheckBox("drop");
      drop.setSelected(conditionStatement.isDrop());
      drop.selectedProperty().addListener((observable, oldValue, newValue) ->
      {
         conditionStatement.setDrop(newValue);
      });
      artifactContentCTL.registerInput(drop, false);
      return drop;
   }

   /**
    * Joins schema, name and column with dots, skipping blank schema and column and only null
    * names. Schema S, name T, column C gives "S.T.C"; only column C gives "C"; schema S, null name
    * and column C gives "S.C".
    */
   private Text getConditionText(DeploymentCondition item)
   {
      String condition = "";
      String schema = item.getObject().getSchema();
      if (schema != null && !schema.isBlank())
      {
         condition += schema + ".";
      }
      String name = item.getObject().getName();
      if (name != null)
      {
         condition += name;
      }
      String column = item.getObject().getColumn();
      if (column != null && !column.isBlank())
      {
         condition += (condition.isBlank() ? "" : ".") + column;
      }
      return new Text(condition);
   }

   /**
    * Statements are serialized once when the cell is built; the search listener and the edit
    * handler both use that snapshot.
    */
   private WebView createAndRegisterStatementText(ConditionStatement conditionStatement, VBox vBox)
   {
      List<String> statements = conditionStatement.getStatements();
      WebView statementWebView = new WebView();
      statementWebView.setContextMenuEnabled(false);
      statementWebView.setPrefHeight(300);
      String type = deploymentEntity.getObject().getType();
      String version = versionEntry.getVersion();
      String statementsAsString;
      try
      {
         statementsAsString = HJsonUtil.writeToReadableList(statements);
         ChangeListener<SearchQuery> searchQueryListener = (observable, oldValue, newValue) ->
         {
            if (!Objects.equals(oldValue, newValue))
            {
               statementWebView.getEngine().loadContent(renderStatementAsHtml(statementsAsString));
            }
         };
         // keep the listener reachable as long as the web view exists
         statementWebView.getProperties().put("searchQueryListener", searchQueryListener);
         searchQueryProperty.addListener(new WeakChangeListener<>(searchQueryListener));
         statementWebView.getEngine().loadContent(renderStatementAsHtml(statementsAsString));
         // The double-click handler sits on the surrounding box, not the web view; if
         // serialization fails, the box gets no handler and the web view stays blank.
         vBox.setOnMouseClicked(event ->
         {
            if (UserInputUtil.isPrimaryDoubleClick(event))
            {
               editStatement(conditionStatement, statementsAsString, type, objectName(), version);
            }
         });
      } catch (IOException e)
      {
         LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Render deployment statement", e);
      }
      return statementWebView;
   }

   /**
    * Falls back to the text in the artifact's name field when the deployment object has a null or
    * blank name.
    */
   private String objectName() {
      String name = deploymentEntity.getObject().getName();
      if (name == null || name.isBlank())
      {
         name = artifactContentCTL.nameTextField().getText();
      }
      return name;
   }

   /**
    * Type null, name T, version 2 gives "Edit object T version 2"; a blank name gives "Edit object
    * version 2".
    */
   private static String statementDialogTitle(String type, String name, String version) {
      String objectType = (type != null && !type.isBlank()) ? type : "object";
      if (name != null && !name.isBlank()) {
         return "Edit %s %s version %s".formatted(objectType, name, version);
      }
      return "Edit %s version %s".formatted(objectType, version);
   }


   // Dialog for editing statement
   private void editStatement(ConditionStatement conditionStatement, String selectedItem,
                              String type, String name, String version)
   {
      // The editor works on this property; its value is read back only when the dialog is saved.
      StringProperty stringProperty = new SimpleStringProperty(selectedItem);
      StatementEditView statementEditView = new StatementEditView(stringProperty, artifactContentCTL);
      EditSaveCancelToolbarDialog editSaveCancelToolbarDialog = ClobDialogBuilder.textEditSaveCancelToolbar(
            statementEditView,
            artifactContentCTL.editableProperty().not(),
            artifactContentCTL.editableProperty(),
            new SimpleBooleanProperty(true),
            param ->
            {
               artifactContentCTL.enterEditMode();
               return null;
            },
            statementDialogTitle(type, name, version));
      var statementEditorCTL = statementEditView.getPresenter();
      if (name != null)
      {
         // The object name is passed to the editor as an extra identifier.
         statementEditorCTL.setExtraIdentifiers(List.of(name));
      }
      Callback<Void, Void> closeCallback = param ->
      {
         // A null result means cancel, which goes through safeClose; any other result only cleans
         // up the presenter.
         if (editSaveCancelToolbarDialog.getResult() == null)
         { // CANCELLED!
            editSaveCancelToolbarDialog.safeClose(null, statementEditorCTL);
         }
         else
         {
            statementEditorCTL.cleanUp();
         }
         return null;
      };
      statementEditorCTL.setCloseCallback(closeCallback);

      showTabScoped(editSaveCancelToolbarDialog, () ->
      {
         if (editSaveCancelToolbarDialog.getResult() == EditSaveCancelToolbarDialog.SAVE)
         {
            try
            {
               // The editor text is treated as the body of an HJSON array: it is wrapped in
               // brackets and parsed into a string list that replaces the statements.
               var statementsRead = HJsonUtil.read("[\n" + stringProperty.get() + "\n]",
                     new TypeReference<List<String>>()
                     {
                     });
               conditionStatement.setStatements(statementsRead);
               artifactContentCTL.setDirty(true);
            } catch (IOException e)
            {
               LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save deployment statement", e);
            }
         }
         // The refresh runs on every close, so the cell re-renders from the stored statements.
         refresh();
      });
   }

   /**
    * For an empty entry in edit mode, a temporary empty list gives createNewItem a target; the
    * blank statement is then added to the entry and the table is rebound to the entry's list.
    * Otherwise the entry's list is wrapped directly, so table edits change it.
    */
   public void setItems(DeploymentVersionEntry deploymentVersionEntry)
   {
      List<ConditionStatement> conditionStatements = deploymentVersionEntry.getConditionStatementList();
      if (conditionStatements.isEmpty() && artifactContentCTL.editableProperty().get())
      {
         setItems(FXCollections.observableArrayList());
         ConditionStatement conditionStatement = createNewItem(0);
         deploymentVersionEntry.addStatement(conditionStatement);
         setItems(FXCollections.observableList(deploymentVersionEntry.getConditionStatementList()));
         getSelectionModel().select(conditionStatement);
      }
      else
      {
         setItems(FXCollections.observableList(conditionStatements));
      }
   }

   /**
    * The template receives the escaped, highlighted text under the key statementHtml; both the
    * missing-template case and a render error fall back to an escaped pre block.
    */
   private String renderStatementAsHtml(String fullText)
   {
      if (deploymentStatementTemplate == null) {
         return "<html><body><pre>" + escapeHtml(fullText) + "</pre></body></html>";
      }
      Map<String, Object> model = new HashMap<>();
      model.put("statementHtml", highlightAllOccurrences(fullText));
      try
      {
         StringWriter writer = new StringWriter();
         deploymentStatementTemplate.process(model, writer);
         return writer.toString();
      } catch (Exception e)
      {
         LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Render deployment statement", e);
         return "<html><body><pre>" + escapeHtml(fullText) + "</pre></body></html>";
      }
   }

   /**
    * Every piece of text is HTML-escaped, and each match is wrapped in a highlight span. For a
    * query matching "ab" in "xaby" the result is "x<span class='highlight'>ab</span>y". A null or
    * empty text yields an empty string, and a missing or empty query yields the escaped text.
    */
   private String highlightAllOccurrences(String fullText)
   {
      if (fullText == null || fullText.isEmpty())
      {
         return "";
      }
      if (searchQueryProperty == null || searchQueryProperty.get() == null || searchQueryProperty.get().isEmpty())
      {
         return escapeHtml(fullText);
      }
      StringBuilder highlightedText = new StringBuilder();
      int lastIndex = 0;
      SearchQuery searchQuery = searchQueryProperty.get();
      int currentIndex;
      while ((currentIndex = searchQuery.indexOf(fullText, lastIndex)) >= 0)
      {
         // append text before the search query
         if (currentIndex > lastIndex)
         {
            highlightedText.append(escapeHtml(fullText.substring(lastIndex, currentIndex)));
         }
         // append search query with highlighting
         highlightedText.append("<span class='highlight'>");
         highlightedText.append(escapeHtml(fullText.substring(currentIndex, currentIndex + searchQuery.length())));
         highlightedText.append("</span>");
         lastIndex = currentIndex + searchQuery.length();
         // With a positive query length this always holds, so any match sets the flag.
         if (currentIndex < (currentIndex + searchQuery.length()))
         {
            containsSearchQueryProperty.setValue(true);
         }
      }
      // append remaining text after last match
      if (lastIndex < fullText.length())
      {
         // Appends whatever follows the last match, or the whole text when nothing matched.
         highlightedText.append(escapeHtml(fullText.substring(lastIndex)));
      }
      return highlightedText.toString();
   }

   /**
    * The ampersand is replaced first so the entities added by the later replacements are not
    * escaped again; "a<b" becomes "a&lt;b".
    */
   private static String escapeHtml(String text)
   {
      if (text == null)
      {
         return "";
      }
      return text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;");
   }

   /**
    * Turns true once any render of this table has found a search match.
    */
   public BooleanProperty containsSearchQueryProperty()
   {
      return containsSearchQueryProperty;
   }
}
