/*
 * Implements a spreadsheet editing screen over a WorkbookManager: it draws a scrollable, zoomable
 * grid of one worksheet, tracks an active cell plus an opposite range corner, and edits cells
 * through a single shared text field. Nearly every action first calls commitPendingEdit, which
 * writes the field's text to the selected cell, so changes of selection, sheet or zoom do not drop
 * typed text. Range operations (clear, paste, cut) write cells with deferred recalculation, push
 * chained CellEdit records and recalculate once; undo and redo replay a chain as one step. Copy
 * keeps both the raw inputs and a tab-separated text of displayed values; paste replays the
 * inputs, shifting relative formula references, only when the system clipboard still holds that
 * exact text. While a formula is being typed, grid clicks and drags insert a cell or range
 * reference at the caret instead of moving the selection.
 */
package com.example.excelcomputer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Holds all view, selection, clipboard and history state for one open workbook; manager is null
 * when opening failed, and each handler that touches cells checks that first.
 */
public class SpreadsheetScreen extends class_437 {

    /**
     * Grid origin: column headers start at GRID_Y, the first data row sits one cell height lower,
     * and row labels are drawn left of GRID_X.
     */
    private static final int GRID_X = 45;
    private static final int GRID_Y = 72;
    private static final int BASE_CELL_WIDTH = 70;
    private static final int BASE_CELL_HEIGHT = 20;
    /**
     * Tab strip layout: the '<' button sits at FIRST_TAB_X, tabs start 22 pixels later at
     * TAB_WIDTH spacing, and '>' follows the last of the MAX_VISIBLE_TABS slots.
     */
    private static final int FIRST_TAB_X = 145;
    private static final int TAB_WIDTH = 85;
    private static final int MAX_VISIBLE_TABS = 5;
    /**
     * Vertical space kept below the grid for the hint line, sheet tabs and bottom buttons;
     * visibleRows subtracts it.
     */
    private static final int BOTTOM_RESERVED = 72;

    // Most cells handled by a single range delete, copy or paste.
    private static final long MAX_CLEAR_CELLS = 10_000;
    private static final long MAX_PASTE_CELLS = 10_000;

    /**
     * Cell references as they appear in a formula: an optional {@code $} per
     * part, a column of one to three letters, and a row number. Names
     * followed by {@code (} or {@code !}, such as function calls
     * ({@code LOG10(x)}), are excluded so they are never mistaken for cells.
     */
    private static final Pattern CELL_REFERENCE =
        Pattern.compile("(?<![A-Za-z0-9_.])(\\$?)([A-Za-z]{1,3})(\\$?)(\\d+)(?![A-Za-z0-9_(!])");

    /**
     * Used both to open the workbook and as the save target; its file name is shown in the title
     * bar and in status messages.
     */
    private final Path workbookPath;
    /**
     * Null when opening failed and again after closeWorkbook; handlers check it before touching
     * cells.
     */
    private WorkbookManager manager;
    /**
     * Single-line message drawn above the grid; most actions overwrite it with their result or
     * error text.
     */
    private String status = "Opening workbook...";

    /**
     * Active cell and the opposite corner of the selection; the range is the rectangle between
     * them in either order, and the two pairs are equal when one cell is selected.
     */
    private int selectedRow;
    private int selectedColumn;
    private int rangeEndRow;
    private int rangeEndColumn;
    /**
     * Zero-based row and column drawn at the grid's top-left; scroll, drag and pan handlers move
     * them and never let them go below 0.
     */
    private int firstVisibleRow;
    private int firstVisibleColumn;
    /**
     * Zero-based worksheet shown, and the index of the leftmost tab button in the tab strip.
     */
    private int sheetIndex;
    private int firstVisibleTab;

    /**
     * Cell size as a percentage of the base size. Kept across widget
     * rebuilds.
     */
    private int zoomPercent = 125;

    /**
     * Middle-button pan state: the press position and the first visible row and column at that
     * moment, so each drag event recomputes the offset from the press instead of adding up steps.
     */
    private boolean panning;
    private double panStartX;
    private double panStartY;
    private int panStartRow;
    private int panStartColumn;
    /**
     * True from a left press inside the grid until its release; drag events then move either the
     * selection corner or the point range.
     */
    private boolean dragSelecting;

    // Point mode (Excel-style): while a formula is being typed in the editor,
    // a click or drag on the grid inserts that range's reference at the caret
    // instead of moving the selection.
    private boolean pointing;
    /**
     * Character span in the editor text holding the reference inserted by point mode; each update
     * replaces exactly this span.
     */
    private int pointStart;
    private int pointEnd;
    /**
     * Point-mode range corners, drawn as their own outline and turned into an A1 or A1:B2
     * reference.
     */
    private int pointAnchorRow;
    private int pointAnchorColumn;
    private int pointEndRow;
    private int pointEndColumn;

    // Dirty tracking. With unsaved changes the first exit request only warns
    // and arms the discard; a second one leaves.
    private boolean dirty;
    private boolean discardArmed;

    /**
     * Snapshot of the copied range's raw inputs, formulas rather than results, with its size,
     * top-left source cell and sheet; the source position is needed to shift pasted formulas and
     * to blank the source of a cut.
     */
    private String[][] clipboardInputs;
    private int clipboardRows;
    private int clipboardColumns;
    private int clipboardSourceRow;
    private int clipboardSourceColumn;
    private int clipboardSheet;
    /**
     * Set by Ctrl+X; pasting a cut moves instead of copies and then drops the whole snapshot.
     */
    private boolean clipboardCut;
    // The exact text put on the system clipboard, so paste can tell whether
    // the clipboard still holds our copy rather than something from outside.
    private String clipboardText;

    /**
     * Shared text field for the selected cell; a widget rebuild replaces it, so unapplied text
     * must be committed before any rebuild.
     */
    private class_342 cellEditor;
    private ZoomSlider zoomSlider;
    /**
     * Both deques are used as stacks through push and pop, so the newest record is at the head;
     * any new edit clears the redo stack.
     */
    private final Deque<CellEdit> undoHistory = new ArrayDeque<>();
    private final Deque<CellEdit> redoHistory = new ArrayDeque<>();

    /**
     * A single-cell change able to move backward or forward through one
     * screen session.
     *
     * @param chained this edit and the preceding edit were one range
     *                operation, so undo and redo treat them as one step
     */
    private record CellEdit(
        int sheet,
        int row,
        int column,
        String previousValue,
        String newValue,
        boolean chained
    ) {
    }

    /** Opens the selected workbook and prepares an editable grid screen. */
    public SpreadsheetScreen(Path workbookPath) {
        // If open throws, manager stays null and the screen only shows the error and a hint.
        super(class_2561.method_43470("Excel Computer"));
        this.workbookPath = workbookPath;
        try {
            this.manager = WorkbookManager.open(workbookPath);
            this.status = "Workbook: " + workbookPath.getFileName();
        } catch (IOException exception) {
            this.status = "Could not open workbook: " + exception.getMessage();
        }
    }

    // Layout is derived from the zoom factor on every use.
    private int cellWidth() {
        // At the default 125% this gives 70 * 125 / 100 = 87 pixels; 50% gives 35, so the floor of
        // 25 is not reached at that zoom.
        return Math.max(25, BASE_CELL_WIDTH * zoomPercent / 100);
    }

    private int cellHeight() {
        // Integer arithmetic: 125% gives 25 pixels, while 50% gives 10 and is raised to the floor
        // of 12.
        return Math.max(12, BASE_CELL_HEIGHT * zoomPercent / 100);
    }

    private int visibleColumns() {
        // Whole columns that fit right of GRID_X with a 10-pixel margin, at least one; for example
        // field_22789 of 480 at 125% gives (480 - 45 - 10) / 87 = 4.
        return Math.max(1, (this.field_22789 - GRID_X - 10) / cellWidth());
    }

    private int visibleRows() {
        // Height left after the grid top, the header row and BOTTOM_RESERVED; with field_22790 of
        // 320 and 25-pixel cells, (320 - 72 - 25 - 72) / 25 = 6 rows.
        int available = this.field_22790 - GRID_Y - cellHeight() - BOTTOM_RESERVED;
        return Math.max(1, available / cellHeight());
    }

    /**
     * Scrolls only as far as needed: a cell above or left of the view becomes the first visible
     * one, a cell past the end becomes the last. With 6 visible rows starting at 0, row 8 sets
     * firstVisibleRow to 3, showing rows 3 to 8.
     */
    private void scrollCellIntoView(int row, int column) {
        int rows = visibleRows();
        int cols = visibleColumns();
        if (row < this.firstVisibleRow) {
            this.firstVisibleRow = row;
        } else if (row >= this.firstVisibleRow + rows) {
            this.firstVisibleRow = row - rows + 1;
        }
        if (column < this.firstVisibleColumn) {
            this.firstVisibleColumn = column;
        } else if (column >= this.firstVisibleColumn + cols) {
            this.firstVisibleColumn = column - cols + 1;
        }
    }

    private void scrollSelectionIntoView() {
        scrollCellIntoView(this.selectedRow, this.selectedColumn);
    }

    /**
     * The four bound helpers normalise the two corners, so a selection dragged up or left still
     * yields top <= bottom and left <= right.
     */
    private int rangeTop() {
        return Math.min(this.selectedRow, this.rangeEndRow);
    }

    private int rangeBottom() {
        return Math.max(this.selectedRow, this.rangeEndRow);
    }

    private int rangeLeft() {
        return Math.min(this.selectedColumn, this.rangeEndColumn);
    }

    private int rangeRight() {
        return Math.max(this.selectedColumn, this.rangeEndColumn);
    }

    /**
     * True when the corner differs from the active cell; it decides the range overlay in rendering
     * and fill mode in paste.
     */
    private boolean hasMultiSelection() {
        return this.rangeEndRow != this.selectedRow || this.rangeEndColumn != this.selectedColumn;
    }

    /**
     * Called whenever the active cell moves without Shift, so the selection shrinks back to that
     * one cell.
     */
    private void collapseRange() {
        this.rangeEndRow = this.selectedRow;
        this.rangeEndColumn = this.selectedColumn;
    }

    /**
     * Builds an address from zero-based indices: row 0, column 27 gives AB1.
     */
    private static String cellRef(int row, int column) {
        return columnName(column) + (row + 1);
    }

    /**
     * Normalises the corners and drops the colon for a single cell: (3,2) to (1,0) gives A2:C4,
     * and (1,0) to (1,0) gives A2.
     */
    private static String rangeRef(int row1, int column1, int row2, int column2) {
        int top = Math.min(row1, row2);
        int bottom = Math.max(row1, row2);
        int left = Math.min(column1, column2);
        int right = Math.max(column1, column2);
        if (top == bottom && left == right) {
            return cellRef(top, left);
        }
        return cellRef(top, left) + ":" + cellRef(bottom, right);
    }

    /**
     * Any change re-enables the exit warning: clearing discardArmed means a later exit request
     * warns again before leaving.
     */
    private void markDirty() {
        this.dirty = true;
        this.discardArmed = false;
    }

    /**
     * Builds every widget from the current fields; it runs again on each rebuild, so tab labels,
     * editor text and the zoom slider position are read fresh here.
     */
    @Override
    protected void method_25426() {
        // The editor spans from x 100 to just left of the Apply button, at least 100 wide; it
        // starts unfocused holding the selected cell's stored input, so rebuilding after undo or a
        // sheet switch shows the current value.
        this.cellEditor = new class_342(
            this.field_22793,
            100,
            GRID_Y - 40,
            Math.max(100, this.field_22789 - 100 - 135 - 8),
            20,
            class_2561.method_43470("Cell value")
        );
        this.cellEditor.method_1880(1000);
        this.cellEditor.method_1852(getSelectedCellInput());
        this.cellEditor.method_25365(false);
        this.method_37063(this.cellEditor);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Apply"), button -> {
            // commitPendingEdit reports nothing, so a grown undo stack is how this tells a real
            // change from an unchanged value; on failure the error status from applyCellEdit
            // stays.
            int edits = this.undoHistory.size();
            commitPendingEdit();
            if (this.undoHistory.size() > edits) {
                this.status = "Applied cell edit";
            }
        }).method_46434(this.field_22789 - 135, GRID_Y - 40, 60, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Save"), button -> saveWorkbook())
            .method_46434(this.field_22789 - 70, GRID_Y - 40, 60, 20).method_46431());
        // Steps the tab strip left by one, stopping at 0, and rebuilds so the buttons show the new
        // window of sheets.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("<"), button -> {
            commitPendingEdit();
            this.firstVisibleTab = Math.max(0, this.firstVisibleTab - 1);
            this.method_41843();
        }).method_46434(FIRST_TAB_X, this.field_22790 - 55, 20, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470(">"), button -> {
            if (this.manager == null) {
                return;
            }
            commitPendingEdit();
            // Stops when the last sheet fills the last slot: with 8 sheets maxStart is 3, showing
            // tabs 3 to 7; with 5 or fewer sheets it stays 0.
            int maxStart = Math.max(0, this.manager.getSheetCount() - MAX_VISIBLE_TABS);
            this.firstVisibleTab = Math.min(maxStart, this.firstVisibleTab + 1);
            this.method_41843();
        }).method_46434(FIRST_TAB_X + 22 + MAX_VISIBLE_TABS * TAB_WIDTH, this.field_22790 - 55, 20, 20).method_46431());
        // One button per sheet in the visible window; names are cut to 10 characters and the
        // current sheet gets a '* ' prefix. tabIndex is a per-iteration copy because the lambda
        // needs an effectively final value.
        if (this.manager != null) {
            int start = this.firstVisibleTab;
            int end = Math.min(this.manager.getSheetCount(), start + MAX_VISIBLE_TABS);
            for (int index = start; index < end; index++) {
                int tabIndex = index;
                String name = this.manager.getSheetName(index);
                if (name.length() > 10) {
                    name = name.substring(0, 10);
                }
                class_2561 label = class_2561.method_43470((index == this.sheetIndex ? "* " : "") + name);
                this.method_37063(class_4185.method_46430(label, button -> switchSheet(tabIndex))
                    .method_46434(FIRST_TAB_X + 22 + (index - start) * TAB_WIDTH, this.field_22790 - 55, TAB_WIDTH - 3, 20)
                    .method_46431());
            }
        }
        // The slider starts from the stored zoomPercent, so zoom survives the clear-and-rebuild.
        this.zoomSlider = new ZoomSlider(this.field_22789 - 150, this.field_22790 - 28, 130, 20, this.zoomPercent);
        this.method_37063(this.zoomSlider);
        // Horizontal paging by three columns; the selection follows the
        // visible columns.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("< Columns"), button -> {
            commitPendingEdit();
            // Selection is clamped into the new window and the range collapses; with
            // firstVisibleColumn 5, 4 visible columns and selection at column 8, the view moves to
            // 2 and the selection to 5.
            this.firstVisibleColumn = Math.max(0, this.firstVisibleColumn - 3);
            this.selectedColumn = Math.max(
                this.firstVisibleColumn,
                Math.min(this.selectedColumn, this.firstVisibleColumn + visibleColumns() - 1));
            collapseRange();
            refreshEditor();
        }).method_46434(130, this.field_22790 - 30, 85, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Columns >"), button -> {
            commitPendingEdit();
            // No upper bound here; the selection only moves when it would fall left of the new
            // first column.
            this.firstVisibleColumn += 3;
            if (this.selectedColumn < this.firstVisibleColumn) {
                this.selectedColumn = this.firstVisibleColumn;
            }
            collapseRange();
            refreshEditor();
        }).method_46434(220, this.field_22790 - 30, 90, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Back to files"), button -> requestExit())
            .method_46434(10, this.field_22790 - 30, 110, 20).method_46431());
        // Visible counts depend on the current size and zoom, so the active cell is brought back
        // into view after each build.
        scrollSelectionIntoView();
    }

    /**
     * Drops every child widget and reruns the build, which creates a fresh editor; the callers
     * here commit pending text before calling it.
     */
    @Override
    protected void method_41843() {
        this.method_37067();
        method_25426();
    }

    /**
     * Ignores out-of-range indices. Commits first because applyCellEdit writes to the current
     * sheetIndex and selected cell; then resets view and selection to A1 and rebuilds so the '* '
     * marker follows the new sheet.
     */
    private void switchSheet(int newSheetIndex) {
        if (this.manager == null || newSheetIndex < 0 || newSheetIndex >= this.manager.getSheetCount()) {
            return;
        }
        commitPendingEdit();
        this.sheetIndex = newSheetIndex;
        this.selectedRow = 0;
        this.selectedColumn = 0;
        this.firstVisibleRow = 0;
        this.firstVisibleColumn = 0;
        collapseRange();
        refreshEditor();
        method_41843();
        this.status = "Worksheet: " + this.manager.getSheetName(this.sheetIndex);
    }

    /**
     * Draws back to front: title and status, then, when a workbook is open, the address box,
     * column headers and each visible cell with its range, point and clipboard outlines and its
     * text, and finally the widgets through the superclass call.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF202124);
        graphics.method_25294(0, 0, this.field_22789, 26, 0xFF217346);
        graphics.method_25303(this.field_22793, "Excel", 10, 9, 0xFFFFFFFF);
        graphics.method_25303(this.field_22793, this.workbookPath.getFileName().toString() + (this.dirty ? " *" : ""), 75, 9, 0xFFFFFFFF);
        graphics.method_25303(this.field_22793, this.status, 12, GRID_Y - 14, 0xFFFFFFFF);

        if (this.manager == null) {
            graphics.method_25303(this.field_22793, "Check that the workbook is valid.", 12, GRID_Y, 0xFFFF7777);
            super.method_25394(graphics, mouseX, mouseY, partialTick);
            return;
        }

        // The address box shows the normalised selection, such as C4 or A2:C4.
        String address = rangeRef(this.selectedRow, this.selectedColumn, this.rangeEndRow, this.rangeEndColumn);
        graphics.method_25294(10, 30, this.field_22789 - 10, 54, 0xFF303134);
        graphics.method_25303(this.field_22793, address, 16, 38, 0xFFB8DDBF);

        int cw = cellWidth();
        int ch = cellHeight();
        int cols = visibleColumns();
        int rows = visibleRows();
        // Text scale follows zoom with a floor of 0.5: 125% gives 0.9375, while 50% would give
        // 0.375 and is raised to 0.5.
        float textScale = Math.max(0.5f, 0.75f * zoomPercent / 100f);
        int rangeTop = rangeTop();
        int rangeBottom = rangeBottom();
        int rangeLeft = rangeLeft();
        int rangeRight = rangeRight();
        boolean multi = hasMultiSelection();
        // The point outline needs both point mode and a focused editor.
        boolean showPoint = this.pointing && this.cellEditor != null && this.cellEditor.method_25370();
        int pointTop = Math.min(this.pointAnchorRow, this.pointEndRow);
        int pointBottom = Math.max(this.pointAnchorRow, this.pointEndRow);
        int pointLeft = Math.min(this.pointAnchorColumn, this.pointEndColumn);
        int pointRight = Math.max(this.pointAnchorColumn, this.pointEndColumn);
        // The clipboard outline is drawn only on the sheet it came from; its bottom and right
        // bounds are inclusive, so a 2-row by 3-column copy at B2 spans rows 1 to 2 and columns 1
        // to 3.
        boolean showClip = this.clipboardInputs != null && this.clipboardSheet == this.sheetIndex;
        int clipTop = this.clipboardSourceRow;
        int clipBottom = this.clipboardSourceRow + this.clipboardRows - 1;
        int clipLeft = this.clipboardSourceColumn;
        int clipRight = this.clipboardSourceColumn + this.clipboardColumns - 1;
        graphics.method_25294(GRID_X, GRID_Y, GRID_X + cols * cw, GRID_Y + ch, 0xFF3C4043);
        for (int col = 0; col < cols; col++) {
            int actualColumn = this.firstVisibleColumn + col;
            int x = GRID_X + col * cw;
            graphics.method_25303(this.field_22793, columnName(actualColumn), x + 5, GRID_Y + Math.max(2, ch / 4), 0xFFFFFFFF);
        }
        // Data rows start one cell height below GRID_Y, under the header band, and their labels
        // show one-based numbers.
        for (int row = 0; row < rows; row++) {
            int actualRow = this.firstVisibleRow + row;
            int y = GRID_Y + ch + row * ch;
            graphics.method_25294(10, y, GRID_X, y + ch, 0xFF3C4043);
            graphics.method_25303(this.field_22793, Integer.toString(actualRow + 1), 20, y + Math.max(2, ch / 4), 0xFFFFFFFF);
            for (int col = 0; col < cols; col++) {
                int actualColumn = this.firstVisibleColumn + col;
                int x = GRID_X + col * cw;
                // The background alternates with the parity of row plus column, using absolute
                // indices so the pattern stays fixed while scrolling.
                int background = (actualRow + actualColumn) % 2 == 0 ? 0xFFFFFFFF : 0xFFF7F7F7;
                graphics.method_25294(x, y, x + cw, y + ch, background);
                graphics.method_25294(x, y, x + cw, y + 1, 0xFFD0D0D0);
                graphics.method_25294(x, y, x + 1, y + ch, 0xFFD0D0D0);
                // Border strips are drawn only on edge cells of the range, forming one rectangle
                // around the whole selection; when several cells are selected, every cell but the
                // active one also gets an overlay fill.
                boolean inRange = actualRow >= rangeTop && actualRow <= rangeBottom
                    && actualColumn >= rangeLeft && actualColumn <= rangeRight;
                if (inRange) {
                    boolean isActive = actualRow == this.selectedRow && actualColumn == this.selectedColumn;
                    if (multi && !isActive) {
                        graphics.method_25294(x, y, x + cw, y + ch, 0x40217346);
                    }
                    int green = 0xFF217346;
                    if (actualRow == rangeTop) {
                        graphics.method_25294(x, y, x + cw, y + 2, green);
                    }
                    if (actualRow == rangeBottom) {
                        graphics.method_25294(x, y + ch - 2, x + cw, y + ch, green);
                    }
                    if (actualColumn == rangeLeft) {
                        graphics.method_25294(x, y, x + 2, y + ch, green);
                    }
                    if (actualColumn == rangeRight) {
                        graphics.method_25294(x + cw - 2, y, x + cw, y + ch, green);
                    }
                }
                // Point and clipboard outlines use the same edge test as the range, so up to three
                // rectangles can overlap on one cell.
                if (showPoint
                    && actualRow >= pointTop && actualRow <= pointBottom
                    && actualColumn >= pointLeft && actualColumn <= pointRight) {
                    int blue = 0xFF4285F4;
                    graphics.method_25294(x, y, x + cw, y + ch, 0x404285F4);
                    if (actualRow == pointTop) {
                        graphics.method_25294(x, y, x + cw, y + 2, blue);
                    }
                    if (actualRow == pointBottom) {
                        graphics.method_25294(x, y + ch - 2, x + cw, y + ch, blue);
                    }
                    if (actualColumn == pointLeft) {
                        graphics.method_25294(x, y, x + 2, y + ch, blue);
                    }
                    if (actualColumn == pointRight) {
                        graphics.method_25294(x + cw - 2, y, x + cw, y + ch, blue);
                    }
                }
                if (showClip
                    && actualRow >= clipTop && actualRow <= clipBottom
                    && actualColumn >= clipLeft && actualColumn <= clipRight) {
                    int amber = 0xFFF9AB00;
                    if (actualRow == clipTop) {
                        graphics.method_25294(x, y, x + cw, y + 2, amber);
                    }
                    if (actualRow == clipBottom) {
                        graphics.method_25294(x, y + ch - 2, x + cw, y + ch, amber);
                    }
                    if (actualColumn == clipLeft) {
                        graphics.method_25294(x, y, x + 2, y + ch, amber);
                    }
                    if (actualColumn == clipRight) {
                        graphics.method_25294(x + cw - 2, y, x + cw, y + ch, amber);
                    }
                }
                // Cells with empty display text skip the text pass. Text is moved to the cell's
                // left edge plus 4 and centred vertically using field_2000 times the scale,
                // between the method_44379 and method_44380 calls that bracket the cell's inner
                // rectangle.
                String value = this.manager.getCellText(this.sheetIndex, actualRow, actualColumn);
                if (!value.isEmpty()) {
                    graphics.method_44379(x + 1, y + 1, x + cw - 1, y + ch - 1);
                    pushTextScale(graphics, x + 4, y + (ch - this.field_22793.field_2000 * textScale) / 2f, textScale);
                    graphics.method_51433(this.field_22793, value, 0, 0, 0xFF202124, false);
                    popTextScale(graphics);
                    graphics.method_44380();
                }
            }
        }
        // The hint line sits 5 pixels below the last visible row.
        graphics.method_25303(
            this.field_22793,
            "Drag/Shift+Arrows: select | Ctrl+C/X/V: copy/cut/paste | Formula: click cells | Ctrl+S: save",
            GRID_X,
            GRID_Y + ch * (rows + 1) + 5,
            0xFFFFFFFF
        );

        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Each wheel step moves the view 3 rows or 2 columns, a positive amount scrolling up or left,
     * and clamps the active cell into the new view; the range collapses only when that clamp
     * actually moved the cell.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (this.manager == null) {
            return super.method_25401(mouseX, mouseY, scrollX, scrollY);
        }
        // Commits first, since the active cell may change below.
        commitPendingEdit();
        int oldRow = this.selectedRow;
        int oldColumn = this.selectedColumn;
        if (scrollY != 0) {
            this.firstVisibleRow = Math.max(0, this.firstVisibleRow + (scrollY > 0 ? -3 : 3));
            this.selectedRow = Math.max(
                this.firstVisibleRow,
                Math.min(this.firstVisibleRow + visibleRows() - 1, this.selectedRow));
        }
        if (scrollX != 0) {
            this.firstVisibleColumn = Math.max(0, this.firstVisibleColumn + (scrollX > 0 ? -2 : 2));
            this.selectedColumn = Math.max(
                this.firstVisibleColumn,
                Math.min(this.firstVisibleColumn + visibleColumns() - 1, this.selectedColumn));
        }
        if (this.selectedRow != oldRow || this.selectedColumn != oldColumn) {
            collapseRange();
        }
        refreshEditor();
        return true;
    }

    /**
     * Translate then scale, so text drawn at 0,0 lands at (x, y) at the given size; every call
     * must be paired with popTextScale to restore the matrix.
     */
    private static void pushTextScale(class_332 graphics, float x, float y, float scale) {
        graphics.method_51448().pushMatrix();
        graphics.method_51448().translate(x, y);
        graphics.method_51448().scale(scale, scale);
    }

    private static void popTextScale(class_332 graphics) {
        graphics.method_51448().popMatrix();
    }

    /**
     * Pressing only a modifier does not end point mode, so the reference span stays in place for
     * the next click to replace.
     */
    private static boolean isModifierKey(int key) {
        return key == GLFW.GLFW_KEY_LEFT_SHIFT
            || key == GLFW.GLFW_KEY_RIGHT_SHIFT
            || key == GLFW.GLFW_KEY_LEFT_CONTROL
            || key == GLFW.GLFW_KEY_RIGHT_CONTROL
            || key == GLFW.GLFW_KEY_LEFT_ALT
            || key == GLFW.GLFW_KEY_RIGHT_ALT;
    }

    @Override
    public boolean method_25404(class_11908 keyEvent) {
        // Key handling works from the key code and Ctrl and Shift flags; keys it does not take
        // fall through to the superclass.
        if (handleKey(keyEvent.comp_4795(), keyEvent.method_74240(), keyEvent.method_74239())) {
            return true;
        }
        return super.method_25404(keyEvent);
    }

    /**
     * Order matters: save, undo and redo work in any state; clipboard and delete keys act on cells
     * only when the editor lacks focus; a focused editor then takes Escape, Enter and Tab;
     * otherwise the switch handles navigation.
     */
    private boolean handleKey(int key, boolean ctrl, boolean shift) {
        if (key == GLFW.GLFW_KEY_S && ctrl && this.manager != null) {
            saveWorkbook();
            return true;
        }
        if (key == GLFW.GLFW_KEY_Z && ctrl && this.manager != null) {
            // Committing first turns text still in the editor into its own undo record before the
            // undo runs.
            commitPendingEdit();
            undoLastEdit();
            return true;
        }
        if (key == GLFW.GLFW_KEY_Y && ctrl && this.manager != null) {
            commitPendingEdit();
            redoLastEdit();
            return true;
        }
        // While the cell editor is focused, clipboard keys must reach its
        // own cut, copy, and paste instead.
        if (this.cellEditor == null || !this.cellEditor.method_25370()) {
            if (ctrl && this.manager != null) {
                if (key == GLFW.GLFW_KEY_C) {
                    copySelection(false);
                    return true;
                }
                if (key == GLFW.GLFW_KEY_X) {
                    copySelection(true);
                    return true;
                }
                if (key == GLFW.GLFW_KEY_V) {
                    pasteClipboard();
                    return true;
                }
            }
            // Backspace and Delete clear the whole selected range when the editor is not focused.
            if ((key == GLFW.GLFW_KEY_BACKSPACE || key == GLFW.GLFW_KEY_DELETE)
                && this.manager != null) {
                clearSelectedCells();
                return true;
            }
        }
        if (this.cellEditor != null && this.cellEditor.method_25370()) {
            // Any real key press while editing ends point mode, so a later grid click starts a new
            // reference at the caret instead of replacing the last one.
            if (!isModifierKey(key)) {
                this.pointing = false;
            }
            // Escape drops the typed text: leaveEditor removes focus without applying it, and
            // refreshEditor reloads the stored input.
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                leaveEditor();
                refreshEditor();
                return true;
            }
            // Enter commits and moves down, Tab commits and moves right.
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                commitPendingEdit();
                moveSelection(0, 1);
                return true;
            }
            if (key == GLFW.GLFW_KEY_TAB) {
                commitPendingEdit();
                moveSelection(1, 0);
                return true;
            }
            // Other keys return false so they reach the superclass handler.
            return false;
        }
        return switch (key) {
            // F2 focuses the editor keeping the cell's current input, unlike typing a character,
            // which clears it first.
            case GLFW.GLFW_KEY_F2 -> {
                enterEditor();
                yield true;
            }
            case GLFW.GLFW_KEY_TAB -> {
                // Shift reverses Tab and Enter, moving left or up; arrows with Shift extend the
                // range instead of moving.
                moveSelection(shift ? -1 : 1, 0);
                yield true;
            }
            case GLFW.GLFW_KEY_LEFT -> {
                navigate(-1, 0, shift);
                yield true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                navigate(1, 0, shift);
                yield true;
            }
            case GLFW.GLFW_KEY_UP -> {
                navigate(0, -1, shift);
                yield true;
            }
            case GLFW.GLFW_KEY_DOWN -> {
                navigate(0, 1, shift);
                yield true;
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                moveSelection(0, shift ? -1 : 1);
                yield true;
            }
            default -> false;
        };
    }

    private void navigate(int columnChange, int rowChange, boolean extend) {
        if (extend) {
            extendSelection(columnChange, rowChange);
        } else {
            moveSelection(columnChange, rowChange);
        }
    }

    // Extending past the sheet edge clamps at the top-left row and column.
    private void extendSelection(int columnChange, int rowChange) {
        // Only the range corner moves and the active cell stays; the view follows the corner.
        commitPendingEdit();
        this.rangeEndColumn = Math.max(0, this.rangeEndColumn + columnChange);
        this.rangeEndRow = Math.max(0, this.rangeEndRow + rowChange);
        scrollCellIntoView(this.rangeEndRow, this.rangeEndColumn);
    }

    private void clearSelectedCells() {
        if (this.manager == null) {
            return;
        }
        commitPendingEdit();
        int top = rangeTop();
        int bottom = rangeBottom();
        int left = rangeLeft();
        int right = rangeRight();
        // Counted as long so a huge selection cannot overflow int; 100 rows by 100 columns is
        // 10,000 and still allowed, while 101 rows is refused.
        long cellCount = (long) (bottom - top + 1) * (right - left + 1);
        if (cellCount > MAX_CLEAR_CELLS) {
            this.status = "Selection too large to clear";
            return;
        }
        int cleared = 0;
        // The batch recalculates once after the loop. Chaining every undo
        // record after the first makes one undo restore the whole range
        // before it recalculates.
        boolean chained = false;
        boolean failed = false;
        for (int row = top; row <= bottom; row++) {
            for (int column = left; column <= right; column++) {
                // Already empty cells are skipped, so they get no undo record and an all-empty
                // selection changes nothing.
                String previousValue = this.manager.getCellInput(this.sheetIndex, row, column);
                if (previousValue == null || previousValue.isEmpty()) {
                    continue;
                }
                try {
                    // Deferred writes skip per-cell recalculation; the single recalculate below
                    // runs only when something was cleared.
                    this.manager.setCellValueDeferred(this.sheetIndex, row, column, "");
                    this.undoHistory.push(new CellEdit(this.sheetIndex, row, column, previousValue, "", chained));
                    chained = true;
                    cleared++;
                } catch (RuntimeException exception) {
                    this.status = "Could not clear " + cellRef(row, column) + ": " + exception.getMessage();
                    failed = true;
                    break;
                }
            }
        }
        // With nothing cleared no recalculation, dirty flag or redo reset happens. A failure keeps
        // its error in status instead of the success message.
        if (cleared > 0) {
            this.manager.recalculate();
            this.redoHistory.clear();
            markDirty();
            if (!failed) {
                this.status = "Cleared " + rangeRef(top, left, bottom, right);
            }
            refreshEditor();
        }
    }

    /**
     * Turns CRLF and lone CR into LF so clipboard text from any system compares and parses the
     * same; CRLF is replaced first so it becomes one LF, not two.
     */
    private static String normalizeLineEndings(String text) {
        return text.replace("\r\n", "\n").replace('\r', '\n');
    }

    /**
     * Quotes a field only when it holds a tab, line break or double quote, doubling inner quotes:
     * a"b becomes "a""b"; other values pass through unchanged.
     */
    private static String escapeTsv(String value) {
        if (value.indexOf('\t') < 0 && value.indexOf('\n') < 0
            && value.indexOf('\r') < 0 && value.indexOf('"') < 0) {
            return value;
        }
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /** Parses tab-separated text with CSV quoting into a rectangular grid. */
    private static String[][] parseTsv(String text) {
        // A quote opens quoting only at the start of a field; inside quotes, tabs and line breaks
        // are literal and a doubled quote yields one quote.
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (inQuotes) {
                if (ch == '"') {
                    if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                        field.append('"');
                        i++;
                    } else {
                        inQuotes = false;
                    }
                } else {
                    field.append(ch);
                }
            } else if (ch == '"' && field.length() == 0) {
                inQuotes = true;
            } else if (ch == '\t') {
                row.add(field.toString());
                field.setLength(0);
            } else if (ch == '\n' || ch == '\r') {
                if (ch == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                row.add(field.toString());
                field.setLength(0);
                rows.add(row);
                row = new ArrayList<>();
            } else {
                field.append(ch);
            }
        }
        // Text after the last break becomes a final row, while a trailing break adds no empty row:
        // a, tab, b, newline, c, newline parses to rows [a, b] and [c].
        if (field.length() > 0 || !row.isEmpty()) {
            row.add(field.toString());
            rows.add(row);
        }
        // Short rows are padded with empty strings up to the widest row, so [a, b] and [c] become
        // a 2x2 grid with an empty last cell. Text yielding no rows gives a 0x0 grid.
        int columns = 0;
        for (List<String> parsedRow : rows) {
            columns = Math.max(columns, parsedRow.size());
        }
        String[][] grid = new String[rows.size()][columns];
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < columns; c++) {
                grid[r][c] = c < rows.get(r).size() ? rows.get(r).get(c) : "";
            }
        }
        return grid;
    }

    /**
     * Reads the letters as bijective base 26 and returns a zero-based index, ignoring case: AB
     * gives 1 * 26 + 2 = 28, minus 1 is 27.
     */
    private static int columnIndex(String letters) {
        int value = 0;
        for (int i = 0; i < letters.length(); i++) {
            value = value * 26 + (Character.toUpperCase(letters.charAt(i)) - 'A' + 1);
        }
        return value - 1;
    }

    /**
     * Shifts the relative references of a formula by the given delta, the way
     * copying a formula works after pasting it elsewhere: {@code A1} moves,
     * {@code $A$1} stays. Text inside quotes is never touched.
     * Moves that would leave the sheet become {@code #REF!}, as in Excel.
     */
    private static String shiftFormula(String formula, int rowDelta, int columnDelta) {
        // Zero deltas return the formula as is. Otherwise text outside quotes is collected into a
        // segment that is shifted at each opening quote and at the end, while quoted text, single
        // or double, is copied through its closing quote. Shifting =IF(A1="B2",C3) down one row
        // gives =IF(A2="B2",C4).
        if (rowDelta == 0 && columnDelta == 0) {
            return formula;
        }
        StringBuilder result = new StringBuilder();
        StringBuilder segment = new StringBuilder();
        char quote = 0;
        for (int i = 0; i < formula.length(); i++) {
            char ch = formula.charAt(i);
            if (quote != 0) {
                result.append(ch);
                if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '"' || ch == '\'') {
                result.append(shiftReferences(segment.toString(), rowDelta, columnDelta));
                segment.setLength(0);
                result.append(ch);
                quote = ch;
            } else {
                segment.append(ch);
            }
        }
        result.append(shiftReferences(segment.toString(), rowDelta, columnDelta));
        return result.toString();
    }

    private static String shiftReferences(String text, int rowDelta, int columnDelta) {
        Matcher matcher = CELL_REFERENCE.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String digits = matcher.group(4);
            // Runs of more than 7 digits are copied unchanged, which also keeps Integer.parseInt
            // from overflowing.
            if (digits.length() > 7) {
                matcher.appendReplacement(out, Matcher.quoteReplacement(matcher.group()));
                continue;
            }
            // Groups 1 and 3 hold the optional $ before the column and before the row; a part
            // marked with $ stays while the other part moves.
            boolean absoluteColumn = !matcher.group(1).isEmpty();
            boolean absoluteRow = !matcher.group(3).isEmpty();
            int column = columnIndex(matcher.group(2));
            int row = Integer.parseInt(digits) - 1;
            if (!absoluteColumn) {
                column += columnDelta;
            }
            if (!absoluteRow) {
                row += rowDelta;
            }
            String replacement;
            // Results below zero, past column index 16,383 or past row index 1,048,575 become
            // #REF!. Shifting A1 by one row and two columns gives C2, $B$2 stays, and A1 shifted
            // up one row becomes #REF!.
            if (column < 0 || column > 16_383 || row < 0 || row > 1_048_575) {
                replacement = "#REF!";
            } else {
                replacement = (absoluteColumn ? "$" : "") + columnName(column)
                    + (absoluteRow ? "$" : "") + (row + 1);
            }
            // quoteReplacement stops a $ in the new text from being read as a group reference by
            // appendReplacement.
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private void copySelection(boolean cut) {
        if (this.manager == null) {
            return;
        }
        commitPendingEdit();
        int top = rangeTop();
        int bottom = rangeBottom();
        int left = rangeLeft();
        int right = rangeRight();
        int rows = bottom - top + 1;
        int columns = right - left + 1;
        // The size check comes before the inputs array is allocated, so an oversized selection
        // allocates nothing.
        if ((long) rows * columns > MAX_PASTE_CELLS) {
            this.status = "Selection too large to copy";
            return;
        }
        String[][] inputs = new String[rows][columns];
        StringBuilder text = new StringBuilder();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                // Two views of each cell are kept: the raw input for internal paste, and the
                // escaped display text for the system clipboard. A null input is stored as an
                // empty string.
                String input = this.manager.getCellInput(this.sheetIndex, top + r, left + c);
                inputs[r][c] = input == null ? "" : input;
                if (c > 0) {
                    text.append('\t');
                }
                text.append(escapeTsv(this.manager.getCellText(this.sheetIndex, top + r, left + c)));
            }
            // Every row, the last included, ends in a line break; parseTsv adds no extra row for
            // the final one.
            text.append('\n');
        }
        this.clipboardInputs = inputs;
        this.clipboardRows = rows;
        this.clipboardColumns = columns;
        this.clipboardSourceRow = top;
        this.clipboardSourceColumn = left;
        this.clipboardSheet = this.sheetIndex;
        this.clipboardCut = cut;
        this.clipboardText = text.toString();
        // Sheet values go to the system clipboard as tab-separated text, so
        // paste also works in other programs.
        this.field_22787.field_1774.method_1455(this.clipboardText);
        this.status = (cut ? "Cut " : "Copied ") + rangeRef(top, left, bottom, right);
    }

    private void pasteClipboard() {
        if (this.manager == null) {
            return;
        }
        commitPendingEdit();
        // The system clipboard is read on each paste, so text copied in another program after our
        // copy is what gets pasted.
        String text = this.field_22787.field_1774.method_1460();
        if (text == null || text.isEmpty()) {
            this.status = "Clipboard is empty";
            return;
        }
        // The length limit is checked before parsing, so very large text is never split into
        // cells.
        if (text.length() > 1_000_000) {
            this.status = "Clipboard text is too large";
            return;
        }
        text = normalizeLineEndings(text);
        // Only our own copy replays cell inputs and moves on cut; anything
        // else pastes as plain text.
        boolean internal = this.clipboardInputs != null && this.clipboardText != null
            && text.equals(normalizeLineEndings(this.clipboardText));
        // Internal paste replays the stored inputs, keeping formulas; outside text is parsed into
        // literal values.
        String[][] grid = internal ? this.clipboardInputs : parseTsv(text);
        if (grid.length == 0 || grid[0].length == 0) {
            this.status = "Nothing to paste";
            return;
        }
        boolean cut = internal && this.clipboardCut;
        int top = rangeTop();
        int left = rangeLeft();
        // A single copied cell fills the whole current multi-cell selection,
        // as in Excel; formulas shift to each target.
        boolean fill = grid.length == 1 && grid[0].length == 1 && hasMultiSelection() && !cut;
        // Fill takes the selection's size; otherwise the paste takes the grid's size from the
        // selection's top-left, so a larger selection does not limit or repeat a multi-cell copy.
        // With one copied cell at A1 holding =B1 and B2:C3 selected, fill writes four cells and C3
        // gets =D3.
        int pasteRows = fill ? rangeBottom() - top + 1 : grid.length;
        int pasteColumns = fill ? rangeRight() - left + 1 : grid[0].length;
        // Checked in long arithmetic before any cell is written, so a refused paste changes
        // nothing.
        if ((long) pasteRows * pasteColumns > MAX_PASTE_CELLS) {
            this.status = "Paste area too large";
            return;
        }
        // All cells defer recalculation and their undo records are chained,
        // so a single undo restores the whole paste and recalculates once.
        boolean chained = false;
        int changed = 0;
        int skipped = 0;
        for (int r = 0; r < pasteRows; r++) {
            for (int c = 0; c < pasteColumns; c++) {
                int targetRow = top + r;
                int targetColumn = left + c;
                int sourceR = fill ? 0 : r;
                int sourceC = fill ? 0 : c;
                String input = grid[sourceR][sourceC];
                // Internal formulas shift like Excel's paste; cut formulas
                // move, so their references stay.
                if (internal && !cut && input.startsWith("=")) {
                    // Deltas compare each target with the cell its input came from; in fill mode
                    // every target compares with the single source cell.
                    input = shiftFormula(
                        input,
                        targetRow - (this.clipboardSourceRow + sourceR),
                        targetColumn - (this.clipboardSourceColumn + sourceC));
                }
                String previous = this.manager.getCellInput(this.sheetIndex, targetRow, targetColumn);
                if (previous == null) {
                    previous = "";
                }
                // Unchanged cells are skipped and leave no undo record.
                if (previous.equals(input)) {
                    continue;
                }
                try {
                    this.manager.setCellValueDeferred(this.sheetIndex, targetRow, targetColumn, input);
                    this.undoHistory.push(new CellEdit(
                        this.sheetIndex, targetRow, targetColumn, previous, input, chained));
                    chained = true;
                    changed++;
                } catch (RuntimeException exception) {
                    // A cell that fails to write is counted and skipped; the rest of the paste
                    // goes ahead in the same undo chain.
                    skipped++;
                }
            }
        }
        // After a cut, source cells not covered by the paste area are blanked: moving A1:B2 to
        // B2:C3 keeps the pasted B2 and clears A1, B1 and A2. Source writes use clipboardSheet, so
        // a cut can move between sheets.
        if (cut) {
            for (int r = 0; r < this.clipboardRows; r++) {
                for (int c = 0; c < this.clipboardColumns; c++) {
                    int sourceRow = this.clipboardSourceRow + r;
                    int sourceColumn = this.clipboardSourceColumn + c;
                    boolean insideDestination = this.clipboardSheet == this.sheetIndex
                        && sourceRow >= top && sourceRow < top + pasteRows
                        && sourceColumn >= left && sourceColumn < left + pasteColumns;
                    if (insideDestination) {
                        continue;
                    }
                    String previous = this.manager.getCellInput(this.clipboardSheet, sourceRow, sourceColumn);
                    if (previous == null || previous.isEmpty()) {
                        continue;
                    }
                    try {
                        this.manager.setCellValueDeferred(this.clipboardSheet, sourceRow, sourceColumn, "");
                        this.undoHistory.push(new CellEdit(
                            this.clipboardSheet, sourceRow, sourceColumn, previous, "", chained));
                        chained = true;
                        changed++;
                    } catch (RuntimeException exception) {
                        skipped++;
                    }
                }
            }
            // Like Excel, a cut is consumed by its first paste.
            this.clipboardInputs = null;
            this.clipboardText = null;
            this.clipboardCut = false;
        }
        // Recalculation runs once here, after both the paste writes and any cut clears.
        this.manager.recalculate();
        if (changed > 0) {
            this.redoHistory.clear();
            markDirty();
        }
        // The selection becomes the pasted area, with the active cell at its top-left.
        this.selectedRow = top;
        this.selectedColumn = left;
        this.rangeEndRow = top + pasteRows - 1;
        this.rangeEndColumn = left + pasteColumns - 1;
        scrollSelectionIntoView();
        refreshEditor();
        this.status = "Pasted " + rangeRef(top, left, this.rangeEndRow, this.rangeEndColumn)
            + (skipped > 0 ? " (" + skipped + " cells skipped)" : "");
    }

    private void undoLastEdit() {
        if (this.manager == null || this.undoHistory.isEmpty()) {
            this.status = "Nothing to undo";
            return;
        }
        CellEdit last = null;
        while (true) {
            // Pops records until it restores one that is not chained, the first record of its
            // batch: clearing A1:B1 pushed A1 unchained then B1 chained, so undo restores B1, then
            // A1, and stops.
            CellEdit edit = this.undoHistory.pop();
            try {
                this.manager.setCellValueDeferred(
                    edit.sheet(), edit.row(), edit.column(), edit.previousValue());
                this.redoHistory.push(edit);
                last = edit;
                // Chained records are one range operation: restore them
                // all before a single recalculation below.
                if (!edit.chained() || this.undoHistory.isEmpty()) {
                    break;
                }
            } catch (RuntimeException exception) {
                // On failure the record goes back on the undo stack and cells restored so far are
                // recalculated before returning.
                this.undoHistory.push(edit);
                this.status = "Undo failed: " + exception.getMessage();
                this.manager.recalculate();
                return;
            }
        }
        this.manager.recalculate();
        markDirty();
        // Jumps to the sheet and cell of the last restored record, the batch's first cell, and
        // rebuilds so the tabs and editor match.
        this.sheetIndex = last.sheet();
        this.selectedRow = last.row();
        this.selectedColumn = last.column();
        collapseRange();
        scrollSelectionIntoView();
        method_41843();
        this.status = "Undid edit to " + cellRef(this.selectedRow, this.selectedColumn);
    }

    private void redoLastEdit() {
        if (this.manager == null || this.redoHistory.isEmpty()) {
            this.status = "Nothing to redo";
            return;
        }
        CellEdit last = null;
        // The top of the redo stack is the unchained first record of a batch, so one record is
        // always taken and then each following chained one: redoing the A1:B1 clear writes A1 then
        // B1 and ends on B1.
        do {
            CellEdit edit = this.redoHistory.pop();
            try {
                this.manager.setCellValueDeferred(
                    edit.sheet(), edit.row(), edit.column(), edit.newValue());
                this.undoHistory.push(edit);
                last = edit;
            } catch (RuntimeException exception) {
                this.redoHistory.push(edit);
                this.status = "Redo failed: " + exception.getMessage();
                this.manager.recalculate();
                return;
            }
        } while (!this.redoHistory.isEmpty() && this.redoHistory.peek().chained());
        this.manager.recalculate();
        markDirty();
        this.sheetIndex = last.sheet();
        this.selectedRow = last.row();
        this.selectedColumn = last.column();
        collapseRange();
        scrollSelectionIntoView();
        method_41843();
        this.status = "Redid edit to " + cellRef(this.selectedRow, this.selectedColumn);
    }

    @Override
    public boolean method_25400(class_11905 characterEvent) {
        // When a typed character has just opened the editor, it is passed straight to the editor
        // so the first key lands in the new entry.
        if (prepareTypedChar(characterEvent.comp_4793())) {
            return this.cellEditor.method_25400(characterEvent);
        }
        return super.method_25400(characterEvent);
    }

    /**
     * Printable characters typed with the editor unfocused start a fresh entry by clearing the
     * editor first; control characters are ignored. While editing, any character ends point mode
     * and returns false so normal handling applies.
     */
    private boolean prepareTypedChar(int typed) {
        if (this.manager == null || this.cellEditor == null) {
            return false;
        }
        if (!this.cellEditor.method_25370()) {
            if (!Character.isISOControl(typed)) {
                this.cellEditor.method_1852("");
                enterEditor();
                return true;
            }
            return false;
        }
        this.pointing = false;
        return false;
    }

    /**
     * Math.floor rather than a cast, so a position left of the grid yields a column before
     * firstVisibleColumn instead of truncating toward it; callers clamp at 0.
     */
    private int columnAt(double mouseX) {
        return this.firstVisibleColumn + (int) Math.floor((mouseX - GRID_X) / cellWidth());
    }

    /**
     * Rows are measured from below the header band.
     */
    private int rowAt(double mouseY) {
        return this.firstVisibleRow + (int) Math.floor((mouseY - (GRID_Y + cellHeight())) / cellHeight());
    }

    /**
     * Only data cells count; the header row and row labels lie outside.
     */
    private boolean insideGrid(double mouseX, double mouseY) {
        int firstRowY = GRID_Y + cellHeight();
        return mouseX >= GRID_X && mouseX < GRID_X + visibleColumns() * cellWidth()
            && mouseY >= firstRowY && mouseY < firstRowY + visibleRows() * cellHeight();
    }

    // Coordinates during a drag clamp to the visible grid and reveal one
    // more row or column when the pointer leaves its edge.
    private int dragColumn(double mouseX) {
        int cols = visibleColumns();
        // Each drag event past the left edge scrolls one column, stopping at 0; past the right
        // edge it scrolls one column and returns the new last visible column.
        if (mouseX < GRID_X) {
            this.firstVisibleColumn = Math.max(0, this.firstVisibleColumn - 1);
            return this.firstVisibleColumn;
        } else if (mouseX >= GRID_X + cols * cellWidth()) {
            this.firstVisibleColumn++;
            return this.firstVisibleColumn + cols - 1;
        }
        return columnAt(mouseX);
    }

    private int dragRow(double mouseY) {
        int rows = visibleRows();
        int gridTop = GRID_Y + cellHeight();
        if (mouseY < gridTop) {
            this.firstVisibleRow = Math.max(0, this.firstVisibleRow - 1);
            return this.firstVisibleRow;
        } else if (mouseY >= gridTop + rows * cellHeight()) {
            this.firstVisibleRow++;
            return this.firstVisibleRow + rows - 1;
        }
        return rowAt(mouseY);
    }

    /**
     * Whether a grid click should insert a cell reference into the formula
     * being typed: the text starts with {@code =}, and either the editor
     * already points into a range or the caret sits after an operator where
     * a reference is expected.
     */
    private boolean canInsertReference() {
        if (this.cellEditor == null || !this.cellEditor.method_25370()) {
            return false;
        }
        String text = this.cellEditor.method_1882();
        if (!text.startsWith("=")) {
            return false;
        }
        if (this.pointing) {
            return true;
        }
        // The caret must follow one of the operator or separator characters: in =SUM( with the
        // caret at the end, the last character is ( and a click inserts; after =A1 it does not.
        int caret = this.cellEditor.method_1881();
        if (caret <= 0 || caret > text.length()) {
            return false;
        }
        return "=+-*/^(,;<>&".indexOf(text.charAt(caret - 1)) >= 0;
    }

    // Replaces the reference inserted so far with the current point range
    // and puts the cursor after it.
    private void applyPointReference() {
        // The span is clamped to the current text length in case the text got shorter. With =SUM(
        // and an empty span at 5, clicking B2 gives =SUM(B2 with span 5 to 7; dragging to C4
        // replaces it, giving =SUM(B2:C4 with span 5 to 10.
        String reference = rangeRef(this.pointAnchorRow, this.pointAnchorColumn, this.pointEndRow, this.pointEndColumn);
        String text = this.cellEditor.method_1882();
        int start = Math.min(this.pointStart, text.length());
        int end = Math.max(start, Math.min(this.pointEnd, text.length()));
        this.cellEditor.method_1852(text.substring(0, start) + reference + text.substring(end));
        this.pointStart = start;
        this.pointEnd = start + reference.length();
        this.cellEditor.method_1883(this.pointEnd, false);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        if (handleMouseClicked(event.comp_4798(), event.comp_4799(), event.method_74245(), event.method_74239())) {
            return true;
        }
        return super.method_25402(event, doubleClick);
    }

    private boolean handleMouseClicked(double mouseX, double mouseY, int button, boolean shift) {
        if (button == GLFW.GLFW_MOUSE_BUTTON_MIDDLE && this.manager != null) {
            // Middle-drag pans the grid; the selection stays where it is.
            commitPendingEdit();
            this.panning = true;
            this.panStartX = mouseX;
            this.panStartY = mouseY;
            this.panStartRow = this.firstVisibleRow;
            this.panStartColumn = this.firstVisibleColumn;
            return true;
        }
        // Positions are clamped to 0, then the click either points into the formula or selects.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && this.manager != null && insideGrid(mouseX, mouseY)) {
            int column = Math.max(0, columnAt(mouseX));
            int row = Math.max(0, rowAt(mouseY));
            if (canInsertReference()) {
                // A new point session starts at the caret with an empty span; an ongoing one keeps
                // its span, so a fresh click replaces the reference instead of adding another.
                if (!this.pointing) {
                    this.pointing = true;
                    this.pointStart = Math.min(this.cellEditor.method_1881(), this.cellEditor.method_1882().length());
                    this.pointEnd = this.pointStart;
                }
                this.pointAnchorRow = row;
                this.pointAnchorColumn = column;
                this.pointEndRow = row;
                this.pointEndColumn = column;
                applyPointReference();
                this.dragSelecting = true;
                return true;
            }
            // A normal click commits the editor before moving; Shift keeps the active cell and
            // sets only the range corner.
            commitPendingEdit();
            if (shift) {
                this.rangeEndRow = row;
                this.rangeEndColumn = column;
            } else {
                this.selectedRow = row;
                this.selectedColumn = column;
                collapseRange();
            }
            this.dragSelecting = true;
            refreshEditor();
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25403(class_11909 event, double dragX, double dragY) {
        if (handleMouseDragged(event.comp_4798(), event.comp_4799())) {
            return true;
        }
        return super.method_25403(event, dragX, dragY);
    }

    private boolean handleMouseDragged(double mouseX, double mouseY) {
        if (this.panning && this.manager != null) {
            // The offset is measured from the press: dragging 174 pixels left with 87-pixel cells
            // adds 2 to panStartColumn, and rounding makes the view step by whole cells.
            this.firstVisibleColumn = Math.max(
                0,
                this.panStartColumn + (int) Math.round((this.panStartX - mouseX) / cellWidth()));
            this.firstVisibleRow = Math.max(
                0,
                this.panStartRow + (int) Math.round((this.panStartY - mouseY) / cellHeight()));
            return true;
        }
        // Positions past the grid edge scroll through dragColumn and dragRow; in point mode only
        // the point corner moves and the reference is rewritten.
        if (this.dragSelecting && this.manager != null) {
            int column = Math.max(0, dragColumn(mouseX));
            int row = Math.max(0, dragRow(mouseY));
            if (this.pointing) {
                this.pointEndRow = row;
                this.pointEndColumn = column;
                applyPointReference();
            } else {
                this.rangeEndRow = row;
                this.rangeEndColumn = column;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25406(class_11909 event) {
        if (handleMouseReleased(event.method_74245())) {
            return true;
        }
        return super.method_25406(event);
    }

    private boolean handleMouseReleased(int button) {
        if (button == GLFW.GLFW_MOUSE_BUTTON_MIDDLE && this.panning) {
            this.panning = false;
            return true;
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && this.dragSelecting) {
            this.dragSelecting = false;
            return true;
        }
        return false;
    }

    /**
     * Clamps at row and column 0 with no upper bound; the commit comes first because applyCellEdit
     * writes to the cell selected at that moment.
     */
    private void moveSelection(int columnChange, int rowChange) {
        commitPendingEdit();
        this.selectedColumn = Math.max(0, this.selectedColumn + columnChange);
        this.selectedRow = Math.max(0, this.selectedRow + rowChange);
        collapseRange();
        scrollSelectionIntoView();
        refreshEditor();
    }

    /**
     * Loads the selected cell's stored input into the editor, discarding any unapplied text.
     */
    private void refreshEditor() {
        if (this.cellEditor != null) {
            this.cellEditor.method_1852(getSelectedCellInput());
        }
    }

    /**
     * Read errors show as an empty editor instead of reaching rendering or input handlers.
     */
    private String getSelectedCellInput() {
        if (this.manager == null) {
            return "";
        }
        try {
            return this.manager.getCellInput(this.sheetIndex, this.selectedRow, this.selectedColumn);
        } catch (RuntimeException exception) {
            return "";
        }
    }

    private void enterEditor() {
        if (this.cellEditor == null || this.manager == null) {
            return;
        }
        this.cellEditor.method_25365(true);
        method_25395(this.cellEditor);
    }

    /**
     * Ends point mode and unfocuses the editor without applying its text; callers that keep the
     * text go through commitPendingEdit.
     */
    private void leaveEditor() {
        if (this.cellEditor != null) {
            this.cellEditor.method_25365(false);
        }
        this.pointing = false;
        method_25395(null);
    }

    /**
     * Applies only when the editor has focus, so an unfocused editor holding the loaded value
     * never makes a record; the editor is left in every case.
     */
    private void commitPendingEdit() {
        if (this.manager != null && this.cellEditor != null && this.cellEditor.method_25370()) {
            applyCellEdit();
        }
        leaveEditor();
    }

    private void applyCellEdit() {
        if (this.manager == null || this.cellEditor == null) {
            return;
        }
        // A null stored input counts as empty, so an empty editor on an empty cell makes no
        // record.
        String previousValue = this.manager.getCellInput(this.sheetIndex, this.selectedRow, this.selectedColumn);
        String newValue = this.cellEditor.method_1882();
        if (previousValue == null) {
            previousValue = "";
        }
        if (previousValue.equals(newValue)) {
            return;
        }
        CellEdit edit = new CellEdit(this.sheetIndex, this.selectedRow, this.selectedColumn, previousValue, newValue, false);
        try {
            // Single edits use setCellValue rather than the deferred variant and are recorded
            // unchained, so each is its own undo step; the record is pushed only after the write
            // succeeds.
            this.manager.setCellValue(this.sheetIndex, this.selectedRow, this.selectedColumn, newValue);
            this.undoHistory.push(edit);
            this.redoHistory.clear();
            markDirty();
            this.status = "Updated " + cellRef(this.selectedRow, this.selectedColumn);
        } catch (RuntimeException exception) {
            this.status = "Could not update cell: " + exception.getMessage();
        }
    }

    private void saveWorkbook() {
        if (this.manager == null) {
            return;
        }
        // Commits first so text still in the editor is saved. Only success clears dirty, so after
        // a failure the exit warning stays in force.
        commitPendingEdit();
        try {
            this.manager.save(this.workbookPath);
            this.dirty = false;
            this.discardArmed = false;
            this.status = "Saved: " + this.workbookPath.getFileName();
        } catch (IOException | RuntimeException exception) {
            this.status = "Save failed: " + exception.getMessage();
        }
    }

    /**
     * Inverse of columnIndex in bijective base 26: column 27 starts at 28, then 27 % 26 gives B
     * and 27 / 26 leaves 1, which gives A, making AB.
     */
    private static String columnName(int column) {
        StringBuilder result = new StringBuilder();
        for (int value = column + 1; value > 0; value /= 26) {
            value--;
            result.insert(0, (char) ('A' + value % 26));
        }
        return result.toString();
    }

    /**
     * The first request with unsaved changes only arms the discard and warns; a second one leaves
     * unless an edit in between called markDirty and disarmed it.
     */
    private void requestExit() {
        commitPendingEdit();
        if (this.dirty && !this.discardArmed) {
            this.discardArmed = true;
            this.status = "Unsaved changes! Save (Ctrl+S), or leave again to discard.";
            return;
        }
        returnToPicker();
    }

    /**
     * Commits and closes the workbook before showing the picker screen.
     */
    private void returnToPicker() {
        commitPendingEdit();
        closeWorkbook();
        this.field_22787.method_1507(new WorkbookPickerScreen());
    }

    /**
     * manager is nulled even when close fails, so later handlers see no workbook.
     */
    private void closeWorkbook() {
        if (this.manager != null) {
            try {
                this.manager.close();
            } catch (IOException exception) {
                this.status = "Warning: workbook close failed";
            }
            this.manager = null;
        }
    }

    /**
     * Routes method_25419 through requestExit, giving that path the same unsaved-changes check as
     * the Back to files button.
     */
    @Override
    public void method_25419() {
        requestExit();
    }

    /** Zoom control: 50%-300% of the base cell size. */
    private class ZoomSlider extends class_357 {
        /**
         * The position is (zoom - 50) / 250, so the default 125% starts at 0.3; method_25346 runs
         * once so the label matches from the start.
         */
        ZoomSlider(int x, int y, int width, int height, int initialZoom) {
            super(x, y, width, height, class_2561.method_43470("Zoom: " + initialZoom + "%"),
                (initialZoom - 50) / 250.0);
            method_25346();
        }

        @Override
        protected void method_25346() {
            // Maps the position back to a percentage: 0.3 gives 50 + 75 = 125, and a position of 1
            // gives 300.
            int zoom = 50 + (int) Math.round(this.field_22753 * 250.0);
            this.method_25355(class_2561.method_43470("Zoom: " + zoom + "%"));
        }

        @Override
        protected void method_25344() {
            // Commits before changing zoom, then keeps the active cell visible; no rebuild is
            // needed because cell sizes are computed from zoomPercent on each use.
            SpreadsheetScreen.this.commitPendingEdit();
            SpreadsheetScreen.this.zoomPercent = 50 + (int) Math.round(this.field_22753 * 250.0);
            SpreadsheetScreen.this.scrollSelectionIntoView();
        }
    }
}
