/*
 * Holds one Apache POI workbook read from a file. Callers can read cells as raw input or as
 * displayed text, write typed strings, recalculate formulas and save. open is the only way to
 * build an instance, and the formatter and evaluator are shared by all reads. Writes go through
 * setCellValueDeferred, and setCellValue adds an immediate full recalculation; the owner must
 * close the manager.
 */
package com.example.excelcomputer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class WorkbookManager implements AutoCloseable {
    /**
     * Matched against the whole trimmed text: a signed decimal with optional fraction and
     * exponent, e.g. "-3", "2.", ".5" or "1e-3"; "1,000" does not match and is stored as text.
     */
    private static final Pattern NUMBER =
            Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

    private final Workbook workbook;
    private final DataFormatter formatter = new DataFormatter();
    private final FormulaEvaluator evaluator;

    private WorkbookManager(Workbook workbook) {
        this.workbook = workbook;
        this.evaluator = workbook.getCreationHelper().createFormulaEvaluator();
    }

    public static WorkbookManager open(Path path) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            return new WorkbookManager(WorkbookFactory.create(input));
        } catch (EncryptedDocumentException exception) {
            // Converted so callers handle every load failure as one checked IOException, with the
            // cause kept.
            throw new IOException("The workbook is encrypted or password-protected.", exception);
        } catch (RuntimeException exception) {
            // Apache POI reports an empty or damaged file with unchecked exceptions.
            throw new IOException(exception.getMessage(), exception);
        }
    }

    public int getSheetCount() {
        return workbook.getNumberOfSheets();
    }

    public String getSheetName(int index) {
        return workbook.getSheetName(index);
    }

    private Cell findCell(int sheetIndex, int rowIndex, int columnIndex) {
        Sheet sheet = workbook.getSheetAt(sheetIndex);
        Row row = sheet.getRow(rowIndex);
        return row == null ? null : row.getCell(columnIndex);
    }

    /**
     * Gives the text a user would type to recreate the cell, in the forms writeValue parses:
     * formulas keep a leading "=", and numbers lose trailing zeros and exponent (100.0 gives
     * "100", 1e21 gives "1000000000000000000000"). Date-formatted numbers use their displayed text
     * instead of a serial number.
     */
    public String getCellInput(int sheetIndex, int rowIndex, int columnIndex) {
        Cell cell = findCell(sheetIndex, rowIndex, columnIndex);
        if (cell == null) return "";

        try {
            return switch (cell.getCellType()) {
                case FORMULA -> "=" + cell.getCellFormula();
                case NUMERIC -> DateUtil.isCellDateFormatted(cell)
                        ? getCellText(sheetIndex, rowIndex, columnIndex)
                        : BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
                case BOOLEAN -> cell.getBooleanCellValue() ? "TRUE" : "FALSE";
                case STRING -> cell.getStringCellValue();
                case BLANK -> "";
                default -> getCellText(sheetIndex, rowIndex, columnIndex);
            };
        } catch (RuntimeException exception) {
            // Any POI failure while reading the raw value falls back to the displayed text, which
            // has its own "#ERROR!" fallback.
            return getCellText(sheetIndex, rowIndex, columnIndex);
        }
    }

    public String getCellText(int sheetIndex, int rowIndex, int columnIndex) {
        Cell cell = findCell(sheetIndex, rowIndex, columnIndex);
        if (cell == null) return "";

        try {
            // Formulas are evaluated through the shared evaluator; a failure shows "#ERROR!"
            // instead of propagating.
            return formatter.formatCellValue(cell, evaluator);
        } catch (RuntimeException exception) {
            return "#ERROR!";
        }
    }

    /**
     * Each call re-evaluates the whole workbook, so for many edits call setCellValueDeferred for
     * each and recalculate once.
     */
    public void setCellValue(int sheetIndex, int rowIndex, int columnIndex, String value) {
        setCellValueDeferred(sheetIndex, rowIndex, columnIndex, value);
        recalculate();
    }

    /**
     * Creates the row and cell on demand; formula results read afterwards may be stale until
     * recalculate runs.
     */
    public void setCellValueDeferred(int sheetIndex, int rowIndex, int columnIndex, String value) {
        Sheet sheet = workbook.getSheetAt(sheetIndex);

        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }

        Cell cell = row.getCell(columnIndex);
        if (cell == null) {
            cell = row.createCell(columnIndex);
        }

        writeValue(cell, value);
    }

    public void recalculate() {
        try {
            // Clearing first makes evaluateAll recompute from current values instead of reusing
            // cached results.
            evaluator.clearAllCachedResultValues();
            evaluator.evaluateAll();
        } catch (RuntimeException ignored) {
            // The user may have entered a formula that Apache POI cannot
            // evaluate. Store it anyway; Excel can still calculate it.
        }
    }

    /**
     * Works on trimmed text: "=SUM(A1:A3)" becomes a formula, "true" in any case a boolean, text
     * matching NUMBER a double, empty text a blank cell, and anything else a string.
     */
    private static void writeValue(Cell cell, String value) {
        String text = value.trim();

        // A lone "=" fails the length check and ends up stored as the string "=".
        if (text.startsWith("=") && text.length() > 1) {
            cell.setCellFormula(text.substring(1));
            return;
        }

        // Clears the old formula or value so a change of type starts from a blank cell.
        cell.setBlank();
        if (text.isEmpty()) return;

        if (text.equalsIgnoreCase("TRUE") || text.equalsIgnoreCase("FALSE")) {
            cell.setCellValue(text.toUpperCase(Locale.ROOT).equals("TRUE"));
        } else if (NUMBER.matcher(text).matches()) {
            cell.setCellValue(Double.parseDouble(text));
        } else {
            // The untrimmed value is stored, so a string keeps its surrounding spaces.
            cell.setCellValue(value);
        }
    }

    /**
     * Writes a sibling file first, e.g. budget.xlsx.tmp for budget.xlsx, then moves it over the
     * target. A failed write leaves the old workbook in place, and the partial file is deleted
     * before the exception is rethrown.
     */
    public void save(Path path) throws IOException {
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        try (OutputStream output = Files.newOutputStream(temp)) {
            workbook.write(output);
        } catch (IOException | RuntimeException exception) {
            Files.deleteIfExists(temp);
            throw exception;
        }

        try {
            Files.move(
                    temp,
                    path,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
            );
        } catch (AtomicMoveNotSupportedException exception) {
            // Falls back to a plain replacing move where the file system cannot move atomically.
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Override
    public void close() throws IOException {
        workbook.close();
    }
}
