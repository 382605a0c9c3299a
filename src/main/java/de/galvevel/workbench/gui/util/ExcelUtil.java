package de.galvevel.workbench.gui.util;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;

/**
 * Read-only preview of Excel workbooks (xls and xlsx).
 */
public final class ExcelUtil {

    private ExcelUtil() {
    }

    /**
     * Adds one tab per sheet to the tab pane, each with a read-only table of the formatted cell values; the
     * columns are named like in Excel (A, B, ...), the first column holds the row number.
     *
     * @param content workbook file content
     * @param tabPane tab pane to fill
     * @throws Exception if the content is no readable workbook
     */
    public static void previewExcel(byte[] content, TabPane tabPane) throws Exception {
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(content))) {
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            for (Sheet sheet : workbook) {
                Tab tab = new Tab(sheet.getSheetName(), createTable(sheet, formatter, evaluator));
                tab.setClosable(false);
                tabPane.getTabs().add(tab);
            }
        }
    }

    private static TableView<List<String>> createTable(Sheet sheet, DataFormatter formatter, FormulaEvaluator evaluator) {
        int columnCount = 0;
        ObservableList<List<String>> rows = FXCollections.observableArrayList();
        for (int r = 0; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            List<String> values = new ArrayList<>();
            values.add(Integer.toString(r + 1));
            if (row != null) {
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    Cell cell = row.getCell(c);
                    values.add(cell == null ? "" : formatter.formatCellValue(cell, evaluator));
                }
                columnCount = Math.max(columnCount, Math.max(row.getLastCellNum(), 0));
            }
            rows.add(values);
        }

        TableView<List<String>> table = new TableView<>(rows);
        table.setEditable(false);
        table.getColumns().add(column("", 0));
        for (int c = 0; c < columnCount; c++) {
            table.getColumns().add(column(CellReference.convertNumToColString(c), c + 1));
        }
        return table;
    }

    private static TableColumn<List<String>, String> column(String title, int index) {
        TableColumn<List<String>, String> column = new TableColumn<>(title);
        column.setSortable(false);
        column.setCellValueFactory(data -> new ReadOnlyStringWrapper(
                index < data.getValue().size() ? data.getValue().get(index) : ""));
        return column;
    }
}
