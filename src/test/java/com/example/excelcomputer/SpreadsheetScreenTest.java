/*
 * Drives SpreadsheetScreen with key, character, click, drag, release and scroll events, and checks
 * the result in two ways. One is the text drawn at fixed pixel positions, which assume the
 * client's 640 by 360 size. The other is saving with Ctrl+S and reading the file back through
 * WorkbookManager. Before each test a fresh book.xlsx is written into a temporary game directory
 * and opened on the shared client. writeWorkbook, render and texts are static so the other test
 * classes reuse them.
 */
package com.example.excelcomputer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

class SpreadsheetScreenTest {
    // GLFW key codes.
    private static final int ENTER = 257;
    private static final int ESCAPE = 256;
    private static final int DELETE = 261;
    private static final int RIGHT = 262;
    private static final int DOWN = 264;
    private static final int F2 = 291;

    @TempDir
    Path dir;
    private Path file;
    private final class_310 client = class_310.method_1551();

    /** Writes a workbook: Budget!A1 = 2, B1 = 3, C1 = A1+B1, and Second!A1 = "on second". */
    static void writeWorkbook(Path file) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream output = Files.newOutputStream(file)) {
            Row row = workbook.createSheet("Budget").createRow(0);
            row.createCell(0).setCellValue(2);
            row.createCell(1).setCellValue(3);
            // Only the formula text is stored, with no cached result, yet the screen shows 5 for
            // C1.
            row.createCell(2).setCellFormula("A1+B1");
            workbook.createSheet("Second").createRow(0).createCell(0).setCellValue("on second");
            workbook.write(output);
        }
    }

    /**
     * Draws the screen once into a fresh context with the mouse at (0, 0), and returns every text
     * it recorded along with its position.
     */
    static List<class_332.DrawnText> render(class_437 screen) {
        class_332 context = new class_332();
        screen.method_25394(context, 0, 0, 0);
        return context.getTexts();
    }

    static List<String> texts(class_437 screen) {
        return render(screen).stream().map(class_332.DrawnText::text).toList();
    }

    @BeforeEach
    void open() throws IOException {
        FabricLoader.getInstance().setGameDir(this.dir);
        this.file = this.dir.resolve("book.xlsx");
        writeWorkbook(this.file);
        this.client.method_1507(new SpreadsheetScreen(this.file));
    }

    private class_437 screen() {
        return this.client.currentScreen;
    }

    private void key(int key, boolean ctrl, boolean shift) {
        this.screen().method_25404(new class_11908(key, ctrl, shift));
    }

    private void key(int key) {
        this.key(key, false, false);
    }

    /**
     * The letter's char value is used as the key code, so pass uppercase letters; GLFW gives
     * letter keys their uppercase character codes.
     */
    private void ctrl(char letter) {
        this.key(letter, true, false);
    }

    private void type(String text) {
        text.codePoints().forEach(codepoint -> this.screen().method_25400(new class_11905(codepoint)));
    }

    private void click(double x, double y, int button, boolean shift) {
        this.screen().method_25402(new class_11909(x, y, button, shift), false);
    }

    // At the starting zoom of 125% a cell is 87 by 25 pixels; the first row starts at y = 97.
    private void clickCell(int row, int column, boolean shift) {
        // Aims 40 and 12 pixels into the cell, near its centre, with column A starting at x = 45.
        // For example, row 1, column 2 (C2) is hit at (45 + 174 + 40, 97 + 25 + 12) = (259, 134).
        this.click(45 + column * 87 + 40, 97 + row * 25 + 12, 0, shift);
    }

    private void clickCell(int row, int column) {
        this.clickCell(row, column, false);
    }

    private void dragToCell(int row, int column) {
        this.screen().method_25403(new class_11909(45 + column * 87 + 40, 97 + row * 25 + 12, 0, false), 0, 0);
    }

    /**
     * The click selects the cell, typing starts the edit, and Enter commits it and moves one row
     * down.
     */
    private void enter(int row, int column, String input) {
        this.clickCell(row, column);
        this.type(input);
        this.key(ENTER);
    }

    /**
     * Only a text drawn at exactly (x, y) matches, otherwise the result is null, so any layout
     * change breaks these lookups.
     */
    private String textAt(int x, int y) {
        return render(this.screen()).stream()
                .filter(text -> text.x() == x && text.y() == y)
                .map(class_332.DrawnText::text)
                .findFirst().orElse(null);
    }

    private String address() {
        return this.textAt(16, 38);
    }

    private String editorText() {
        return this.textAt(104, 38);
    }

    private String status() {
        return this.textAt(12, 58);
    }

    /** Saves with Ctrl+S and reads the cell's input back from the file. */
    private String saved(int sheet, int row, int column) throws IOException {
        // Every call saves, which also clears the unsaved marker. Sheet, row and column are
        // zero-based.
        this.ctrl('S');
        try (WorkbookManager manager = WorkbookManager.open(this.file)) {
            return manager.getCellInput(sheet, row, column);
        }
    }

    @Test
    void drawsTheSheetAndMovesTheView() {
        List<String> texts = texts(this.screen());
        assertTrue(texts.containsAll(List.of("A", "B", "C", "1", "2", "3", "5")), texts.toString());
        assertEquals("A1", this.address());

        this.key(RIGHT);
        this.key(DOWN);
        assertEquals("B2", this.address());
        this.key(258);
        this.key(ENTER);
        assertEquals("C3", this.address());
        this.clickCell(0, 0);
        assertEquals("A1", this.address());

        // Row labels sit at x = 20 and column letters at y = 78.
        this.screen().method_25401(100, 150, 0, -1);
        // One scroll step with a vertical amount of -1 leaves row 4 as the top row.
        assertEquals("4", this.textAt(20, 103));
        this.click(230, 335, 0, false);
        // The click at (230, 335) moves the view three columns right, so D becomes the first
        // column.
        assertEquals("D", this.textAt(50, 78));
        this.click(300, 200, 2, false);
        // A middle-button drag of -174 pixels, two columns of 87, pans the view two columns
        // further, from D to F.
        this.screen().method_25403(new class_11909(300 - 2 * 87, 200, 2, false), -174, 0);
        this.screen().method_25406(new class_11909(300 - 2 * 87, 200, 2, false));
        assertEquals("F", this.textAt(50, 78));

        this.click(555, 340, 0, false);
        assertTrue(texts(this.screen()).contains("Zoom: 175%"));
        assertEquals("E", this.textAt(172, 80));
    }

    @Test
    void reportsAFileThatIsNotAWorkbook() throws IOException {
        Files.writeString(this.file, "not a workbook");
        // Opening must not throw: the read error goes to the status line and a hint is drawn.
        this.client.method_1507(new SpreadsheetScreen(this.file));

        assertTrue(this.status().startsWith("Could not open workbook: "), this.status());
        assertTrue(texts(this.screen()).contains("Check that the workbook is valid."));
    }

    @Test
    void editsCellsAndRecalculates() throws IOException {
        this.enter(0, 1, "=A1*10");
        assertEquals("B2", this.address());
        // B1 becomes 2 * 10 = 20, and C1, which depends on it, is recalculated to 2 + 20 = 22.
        assertTrue(texts(this.screen()).containsAll(List.of("20", "22")));

        // Key 265 moves back up to B1. F2 edits its stored input, typed text is appended, and
        // Escape drops the edit.
        this.key(265);
        this.key(F2);
        this.type("+1");
        assertEquals("=A1*10+1", this.editorText());
        this.key(ESCAPE);
        assertEquals("=A1*10", this.editorText());

        this.enter(0, 4, "=SUM(");
        // An unparsable formula is reported in the status line and not stored. Saving B1 shows its
        // earlier input survives.
        assertTrue(this.status().startsWith("Could not update cell: "), this.status());
        assertEquals("=A1*10", this.saved(0, 0, 1));
    }

    @Test
    void insertsReferencesWhileAFormulaIsTyped() {
        // Once the input starts with "=", clicks and drags insert references into the editor
        // instead of moving the selection, which stays on E1.
        this.clickCell(0, 4);
        this.type("=");
        this.clickCell(0, 0);
        this.dragToCell(1, 1);
        // The release ends the drag, so A1:B2 goes in as one reference, and the next click adds C1
        // after the typed "+".
        this.screen().method_25406(new class_11909(0, 0, 0, false));
        this.type("+");
        this.clickCell(0, 2);

        assertEquals("=A1:B2+C1", this.editorText());
        assertEquals("E1", this.address());
    }

    @Test
    void clearsARangeAndUndoesItAsOneStep() throws IOException {
        this.enter(0, 4, "kept");
        this.clickCell(0, 0);
        this.key(RIGHT, false, true);
        this.key(RIGHT, false, true);
        assertEquals("A1:C1", this.address());
        this.key(DELETE);
        assertEquals("", this.saved(0, 0, 0));
        assertEquals("", this.saved(0, 0, 2));

        // The first undo restores all three cleared cells at once, the second removes "kept", and
        // the third finds nothing left.
        this.ctrl('Z');
        assertEquals("2", this.saved(0, 0, 0));
        assertEquals("=A1+B1", this.saved(0, 0, 2));
        assertEquals("kept", this.saved(0, 0, 4));
        this.ctrl('Z');
        assertEquals("", this.saved(0, 0, 4));
        this.ctrl('Z');
        assertEquals("Nothing to undo", this.status());

        this.ctrl('Y');
        assertEquals("kept", this.saved(0, 0, 4));
        assertEquals("2", this.saved(0, 0, 0));
        this.ctrl('Y');
        assertEquals("", this.saved(0, 0, 0));
        assertEquals("", this.saved(0, 0, 1));
        this.ctrl('Y');
        assertEquals("Nothing to redo", this.status());
    }

    @Test
    void refusesToClearMoreThanTenThousandCells() throws IOException {
        this.clickCell(0, 0);
        this.dragToCell(1, 1);
        assertEquals("A1:B2", this.address());
        // Shift-click extends the selection from A1 to C3 instead of starting a new one.
        this.clickCell(2, 2, true);
        assertEquals("A1:C3", this.address());
        // The loop grows A1:C3 by 100 rows and 100 columns to 103 by 103, which is 10609 cells,
        // more than the ten thousand in the test name.
        for (int i = 0; i < 100; i++) {
            this.key(DOWN, false, true);
            this.key(RIGHT, false, true);
        }
        this.key(DELETE);

        assertEquals("Selection too large to clear", this.status());
        assertEquals("2", this.saved(0, 0, 0));
    }

    @Test
    void copiesCutsAndPastes() throws IOException {
        this.clickCell(0, 2);
        this.ctrl('C');
        // Copying puts the shown value, 5, on the clipboard with a trailing newline. Pasting
        // inside the screen still uses the formula, shifted one row, so A1+B1 becomes A2+B2.
        assertEquals("5\n", this.client.field_1774.method_1460());
        this.clickCell(1, 2);
        this.ctrl('V');
        assertEquals("=A2+B2", this.saved(0, 1, 2));

        // A single copied cell fills the selection.
        this.clickCell(0, 2);
        this.ctrl('C');
        this.clickCell(0, 4);
        this.key(DOWN, false, true);
        this.ctrl('V');
        // Each target cell shifts the formula by its own offset. E1 is two columns right of C1, so
        // it gets C1+D1, and E2 gets C2+D2.
        assertEquals("=C1+D1", this.saved(0, 0, 4));
        assertEquals("=C2+D2", this.saved(0, 1, 4));

        // A cut moves the cells and is used up by its first paste.
        this.clickCell(0, 0);
        this.ctrl('X');
        this.clickCell(2, 0);
        this.ctrl('V');
        // The first paste empties A1. The second paste below still writes 2 into A4 but leaves A1
        // alone.
        assertEquals("", this.saved(0, 0, 0));
        this.enter(0, 0, "stays");
        this.clickCell(3, 0);
        this.ctrl('V');
        assertEquals("stays", this.saved(0, 0, 0));
        assertEquals("2", this.saved(0, 2, 0));
        assertEquals("2", this.saved(0, 3, 0));

        // Tabs split cells and newlines split rows. A quoted field keeps its tab, and a doubled
        // quote inside quotes gives one quote. The block lands at A5:B6.
        this.client.field_1774.method_1455("x\t\"a\tb\"\n\"say \"\"hi\"\"\"\t2");
        this.clickCell(4, 0);
        this.ctrl('V');
        assertEquals("x", this.saved(0, 4, 0));
        assertEquals("a\tb", this.saved(0, 4, 1));
        assertEquals("say \"hi\"", this.saved(0, 5, 0));
        assertEquals("2", this.saved(0, 5, 1));
    }

    @Test
    void shiftsFormulaReferencesOnPaste() throws IOException {
        this.enter(1, 3, "=A2+$B2+C$2+$A$1+LOG10(A2)&\"A2\"");
        this.clickCell(1, 3);
        this.ctrl('C');
        this.clickCell(2, 4);
        this.ctrl('V');
        // The paste is one row and one column away from D2. A2 becomes B3, $B2 keeps its column
        // and C$2 its row, and $A$1 stays. Neither LOG10 nor the quoted "A2" changes.
        assertEquals("=B3+$B3+D$2+$A$1+LOG10(B3)&\"A2\"", this.saved(0, 2, 4));

        this.enter(1, 0, "=A1");
        this.clickCell(1, 0);
        this.ctrl('C');
        this.clickCell(0, 0);
        this.ctrl('V');
        // Moving =A1 up one row would point above row 1, so the reference becomes #REF!.
        assertEquals("=#REF!", this.saved(0, 0, 0));
    }

    @Test
    void switchesWorksheets() throws IOException {
        // The click at (262, 310) selects the second sheet's tab, which is then drawn with a
        // leading "* ".
        this.click(262, 310, 0, false);

        List<String> texts = texts(this.screen());
        assertTrue(texts.containsAll(List.of("on second", "* Second", "Budget")), texts.toString());
        assertEquals("Worksheet: Second", this.status());
        this.enter(1, 0, "here");
        // The edit goes to the sheet on screen, index 1, and sheet 0 keeps A2 empty.
        assertEquals("here", this.saved(1, 1, 0));
        assertEquals("", this.saved(0, 1, 0));
    }

    @Test
    void savesAndWarnsBeforeLeavingWithUnsavedChanges() throws IOException {
        this.enter(1, 0, "new");
        assertEquals("book.xlsx *", this.textAt(75, 9));
        // With unsaved changes, the first Escape keeps the screen open and warns in the status
        // line; the title at (75, 9) carries " *" until a save.
        this.key(ESCAPE);
        assertInstanceOf(SpreadsheetScreen.class, this.screen());
        assertTrue(this.status().startsWith("Unsaved changes! "), this.status());

        assertEquals("new", this.saved(0, 1, 0));
        assertEquals("book.xlsx", this.textAt(75, 9));

        this.enter(2, 0, "discarded");
        // The control at (20, 335) warns on the first click and opens the picker on the second
        // without saving, as the empty A3 in the file shows.
        this.click(20, 335, 0, false);
        assertInstanceOf(SpreadsheetScreen.class, this.screen());
        this.click(20, 335, 0, false);
        assertInstanceOf(WorkbookPickerScreen.class, this.screen());
        try (WorkbookManager manager = WorkbookManager.open(this.file)) {
            assertEquals("", manager.getCellInput(0, 2, 0));
        }
    }
}
