package de.galvevel.workbench.gui.editor.tabs.sheet.actionValidationDialog;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import de.galvevel.datasqill.entity.validate.ValidateResponsePayload;
import de.galvevel.datasqill.entity.validate.ValidationObject;
import de.galvevel.datasqill.serverinterface.ChannelType;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.controls.dialog.editor.CodeEditor;
import de.galvevel.workbench.gui.controls.sqlarea.SqlPane;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.sheet.actionValidationDialog.model.ActionValidationModel;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.Attribute;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.AttributeDefinition;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.os.EOLConverter;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.util.Callback;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Controller for the live validation dialog of an action object.
 * 
 * Shows a live SQL validation before saving the {@link Action} object.
 *
 */
@Component
@Scope("prototype")
public class ActionValidationCTL {

  private static final Logger LOGGER = Logger.getLogger(ActionValidationCTL.class.getName());

  @FXML
  private SplitPane mainSplitPane;
  @FXML
  private TitledPane validateSqlPane;
  @FXML
  private Tab resultValidPane;

  private SqlPane validateSqlArea = null;
  @FXML
  private TableView<ValidationObject> resultTable;
  @FXML
  private TableColumn<ValidationObject, String> objectTypeCol;
  @FXML
  private TableColumn<ValidationObject, String> schemaNameCol;
  @FXML
  private TableColumn<ValidationObject, String> objectNameCol;
  @FXML
  private TableColumn<ValidationObject, Boolean> usedInQueryCol;
  @FXML
  private TableColumn<ValidationObject, Boolean> definedInModelCol;
  @FXML
  private TabPane tabPane;
  @FXML
  private Tab stdOutTab;
  @FXML
  private TextArea stdOutTextArea;
  @FXML
  private Tab stdErrTab;
  @FXML
  private TextArea stdErrTextArea;
  @FXML
  private Tab logTab;
  @FXML
  private TextArea logTextArea;

  /**
   * The Response of the Server.
   */
  private ServerResponse validateResponse;

  /**
   * The {@link Action} edited in this dialog.
   */
  private Action action;

  /**
   * The SQL code to validate.
   */
  private String sql;

  /**
   * The action module for new actions.
   */
  private String moduleType;

  /**
   * The attribute objects mapped by type.
   */
  private Map<AttributeDefinition, Attribute> attributeMap;

  private EditorTab<?> ownerEditorTab;

  /**
   * Injected reference of the model.
   */
  @Inject
  ActionValidationModel actionValidationModel;

  /**
   * Debug output of the action validation.
   */
  private Map<String, String> debugData;

  public ActionValidationCTL() {
    LOGGER.config("Constructor called");
  }

  /**
   * Initializes the dialog session, called by constructor.
   * 
   * @param action
   * @param sql
   * @param moduleType
   * @param attributeMap
   */
  void init(Action action, String sql, String moduleType, Map<AttributeDefinition, Attribute> attributeMap) {
    LOGGER.config("init called");
    this.action = action;
    this.sql = sql;
    this.moduleType = moduleType;
    this.attributeMap = attributeMap;
  }

  /**
   * Sets the owner editor tab to get access to the publishEvent()-method for displaying messages.
   * 
   * @param ownerEditorTab
   */
  public void setOwnerEditorTab(EditorTab<?> ownerEditorTab) {
    this.ownerEditorTab = ownerEditorTab;
  }

  /**
   * Requests validation message from DB.
   * 
   * @throws Exception
   */
  public void executeValidation() throws Exception {
    //fetches Validation
    fetchValidation();

    //initialize Text Area for each channels
    applyDebugChannelsToGui();

  }

  /**
   * Requests live validation message from DB.
   * 
   * @throws Exception
   */
  public void fetchValidation() throws Exception {
    // Blocks until the server answers. The response and its debug channels replace any earlier
    // result, so call this before any of the GUI update methods.
    validateResponse = actionValidationModel.validateAction(action, sql, moduleType, attributeMap);
    debugData = validateResponse.getDebugData();
  }

  /**
   * Set the live validation message from DB, that is provided by an io thread.
   */
  public void acceptValidationResponse(ServerResponse response) {
    this.validateResponse = response;
    // A null response leaves no debug data, so applyDebugChannelsToGui then removes all three
    // channel tabs.
    debugData = response != null ? response.getDebugData() : null;
  }

  /**
   * Applies Debug Information to GUI Components
   */
  public void applyDebugChannelsToGui() {

    //initialize StdOut Messages
    initTextAreas(ChannelType.stdOut, stdOutTab, stdOutTextArea);

    //initialize StdErr Messages
    initTextAreas(ChannelType.stdError, stdErrTab, stdErrTextArea);

    //initialize Log Messages
    initTextAreas(ChannelType.log, logTab, logTextArea);

  }

  /**
   * Initialize DebugMessages with TextArea Component
   * 
   * @param channelType ChannelType of TextArea
   * @param tab Tab that is removed if outputMessage is null or Empty
   * @param textArea Required TextArea Component
   */
  private void initTextAreas(ChannelType channelType, Tab tab, TextArea textArea) {
    // Debug output is keyed by the channel enum's name(), the same key the show* handlers read.
    String outputMessage = debugData != null ? debugData.get(channelType.name()) : null;
    // Output made only of whitespace counts as empty. A removed tab is never added back, so a
    // later call that has output for that channel shows nothing.
    if (outputMessage == null || (outputMessage.trim().isEmpty())) {
      tabPane.getTabs().remove(tab);
    } else {
      textArea.setText(outputMessage);
    }
  }

  /**
   * Updates the gui components depending on the server result
   * 
   * @param codeEditor
   * @throws IOException
   * @throws JsonMappingException
   * @throws JsonParseException
   */
  public void updateGuiWithValidationResponse(CodeEditor codeEditor) throws JsonParseException, JsonMappingException, IOException {
    // A missing payload becomes an empty one, so the getters below give their defaults instead of
    // failing.
    ValidateResponsePayload validateResponsePayload = validateResponse.getPayload(ValidateResponsePayload.class);
    if (validateResponsePayload == null) {
      validateResponsePayload = new ValidateResponsePayload();
    }
    if (!validateResponse.hasErrorOnServerOccurred()) {
      // valid sql statement
      List<ValidationObject> validationObjects = validateResponsePayload.getValidationObjects();
      ObservableList<ValidationObject> resultRowListFinal = FXCollections
          .observableArrayList(validationObjects == null ? new LinkedList<ValidationObject>() : validationObjects);

      // This creates the SqlPane on first use, so it must run before clearErrors and getText.
      setValidateSqlArea("");
      validateSqlArea.clearErrors();
      //only update the text in case the text has been modified due to query resolving
      if (!validateSqlArea.getText().equals(validateResponsePayload.getResultingStatement())) {
        validateSqlArea.setText(validateResponsePayload.getResultingStatement());
        validateSqlArea.moveTo(0);
      }

      //Display valid dependent objects in next tab
      initValidationResultTable(resultRowListFinal);
      // The table is set as the tab content on every success, because an earlier error result may
      // have replaced it with a text area.
      resultValidPane.setContent(resultTable);

    }
    else {
      // invalid sql statement
      String resultingStatement = validateResponsePayload.getResultingStatement();
      if (resultingStatement != null && !resultingStatement.isEmpty()) {
        // mark area at caret position
        Integer responseErrorPosition = validateResponsePayload.getErrorPosition();
        // -1 means the server gave no position. It is passed through to markError, and the
        // selection step is skipped.
        final int standardPosition = responseErrorPosition == null ? -1 : responseErrorPosition;
        // correct error position computing
        boolean isResultingStmtDosEOL = resultingStatement.contains("\r\n");
        int errorPosition = standardPosition;
        // Example: for "a\r\nb\r\nc" with position 6 ('c'), the prefix "a\r\nb\r\n" has length 6
        // and its converted form has length 4. The position becomes 4, which is 'c' in "a\nb\nc".
        if (isResultingStmtDosEOL && errorPosition >= 0) {
          String resultingStmtUntilErrorPos = resultingStatement.substring(0, errorPosition);
          String resultingStmtUntilErrorPosConverted = EOLConverter.convertToLinuxOS(resultingStmtUntilErrorPos);
          int countCarriageReturnsUntilErrorPos = resultingStmtUntilErrorPos.length() - resultingStmtUntilErrorPosConverted.length();
          // subtract the number of '\r' before the marked error position
          errorPosition = errorPosition - countCarriageReturnsUntilErrorPos;
        }
        setValidateSqlArea("");
        // replaceText is used here, not the comparison used on success, so the statement is always
        // shown in full before the error is marked.
        validateSqlArea.replaceText(resultingStatement);
        validateSqlArea.markError(errorPosition);
        if (errorPosition != -1) {
          validateSqlArea.selectRange(errorPosition, errorPosition);
        }
        validateSqlArea.requestFollowCaret();
        validateSqlArea.positionToLastError();

      }

      // result tab: error message
      TextArea resultTextArea = new TextArea(validateResponse.getErrorMessage());
      resultTextArea.setEditable(false);
      resultValidPane.setContent(resultTextArea);
    }
  }

  @FXML
  public void showStdout(ActionEvent event) {
    // Opens the dialog with the owner tab set through setOwnerEditorTab.
    DialogDefault.infoDialog("StdOut Details", "Output from StdOut Channel is:", debugData.get(ChannelType.stdOut.name()), ownerEditorTab);
  }

  @FXML
  public void showStderr(ActionEvent event) {
    DialogDefault.infoDialog("StdErr Details", "Output from StdErr Channel is:", debugData.get(ChannelType.stdError.name()), ownerEditorTab);
  }

  @FXML
  public void showLog(ActionEvent event) {
    DialogDefault.infoDialog("Debug Log Details", "Output from Debug Log Channel is:", debugData.get(ChannelType.log.name()), ownerEditorTab);
  }

  /**
   * The SqlPane is built once and then reused. On reuse, the caret offset is kept across the text
   * change.
   */
  private void setValidateSqlArea(String sql) {
    if (validateSqlArea == null) {
      validateSqlArea = new SqlPane(validateSqlPane.getStylesheets(), sql);
    } else {
      int pos = validateSqlArea.getCaretPosition();
      validateSqlArea.setText(sql);
      validateSqlArea.moveTo(pos);
    }
    validateSqlPane.setContent(validateSqlArea);

    //----- layout -----
    Platform.runLater(() -> {
      mainSplitPane.setDividerPosition(0, 0.6);
    });

    // The area only displays the statement the server returned; edits here would not be validated.
    validateSqlArea.setEditable(false);

  }

  private void initValidationResultTable(ObservableList<ValidationObject> resultRowList) {

    resultTable.setItems(resultRowList);
    // link columns to attributes of ValidationObject
    // PropertyValueFactory requires getters with leading 'get' or 'is' and setters with leading 'set' for the given constructor parameter!
    objectTypeCol.setCellValueFactory(new PropertyValueFactory<ValidationObject, String>("commonObjectType"));
    schemaNameCol.setCellValueFactory(new PropertyValueFactory<ValidationObject, String>("commonObjectOwner"));
    objectNameCol.setCellValueFactory(new PropertyValueFactory<ValidationObject, String>("commonObjectName"));
    // display the Boolean value as ImageView
    usedInQueryCol.setCellValueFactory(new PropertyValueFactory<ValidationObject, Boolean>("usedInQuery"));
    usedInQueryCol.setCellFactory(getCellBooleanIconFactory());
    definedInModelCol.setCellValueFactory(new PropertyValueFactory<ValidationObject, Boolean>("definedInModel"));
    definedInModelCol.setCellFactory(getCellBooleanIconFactory());
  }

  /**
   * Cell factory for a {@code TableCell<ValidationObject, Boolean>} that renders the Boolean value as a status icon with a tooltip.
   */
  private Callback<TableColumn<ValidationObject, Boolean>, TableCell<ValidationObject, Boolean>> getCellBooleanIconFactory() {
    return new Callback<TableColumn<ValidationObject, Boolean>, TableCell<ValidationObject, Boolean>>() {
      @Override
      public TableCell<ValidationObject, Boolean> call(TableColumn<ValidationObject, Boolean> param) {
        TableCell<ValidationObject, Boolean> cell = new TableCell<ValidationObject, Boolean>() {

          /**
           * {@inheritDoc} Basic rendering of a table cell, that is called for each row and column on initialization and on resizing.
           * 
           */
          @Override
          public void updateItem(Boolean item, boolean empty) {
            // Cells are reused across rows, so an empty cell must clear both the graphic and the
            // tooltip left by its previous item.
            super.updateItem(item, empty);
            // beware: this method is called very often, for each cell drawing
            if (!empty) {
              ImageView cellValue;
              // null, true and false each map to their own icon and tooltip. Any non-null value
              // other than true renders as failed.
              if (item == null) {
                cellValue = IconService.getIconAsImageView(IconSize.PIX16, Icon.WARNING);
                setTooltip(new BeautyToolTip("Dependency validation not possible"));
              } else if (item.equals(true)) {
                cellValue = IconService.getIconAsImageView(IconSize.PIX16, Icon.SUCCEED);
                setTooltip(new BeautyToolTip("Dependency validation successful"));
              } else {
                cellValue = IconService.getIconAsImageView(IconSize.PIX16, Icon.FAILED);
                setTooltip(new BeautyToolTip("Dependency validation failed"));
              }
              setGraphic(cellValue);
              setStyle("-fx-alignment: CENTER;");
            } else {
              setGraphic(null);
              setTooltip(null);
            } // end of if
          }
        };
        return cell;
      }

    };
  }

}
