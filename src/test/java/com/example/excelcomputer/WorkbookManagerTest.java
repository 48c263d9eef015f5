/*
 * Checks how WorkbookManager stores typed input and what text it shows, using a workbook from
 * SpreadsheetScreenTest.writeWorkbook, and that a malformed formula throws.
 */
package com.example.excelcomputer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkbookManagerTest {
    @TempDir
    Path dir;

    @Test
    void parsesInputsAndShowsTheirValues() throws IOException {
        Path file = this.dir.resolve("values.xlsx");
        SpreadsheetScreenTest.writeWorkbook(file);
        try (WorkbookManager manager = WorkbookManager.open(file)) {
            String[][] cases = {
                    // input, stored input, shown text
                    {"1.50", "1.5", "1.5"},
                    {" true ", "TRUE", "TRUE"},
                    {"12 apples", "12 apples", "12 apples"},
                    {"=A1*2", "=A1*2", "4"},
                    {"", "", ""},
            };
            // Every case overwrites A5 of the first sheet, so the empty case checks clearing. A
            // number or boolean is stored in canonical form and other text as typed, and =A1*2
            // shows 4 since A1 is 2.
            for (String[] c : cases) {
                manager.setCellValue(0, 4, 0, c[0]);
                assertEquals(c[1], manager.getCellInput(0, 4, 0), c[0]);
                assertEquals(c[2], manager.getCellText(0, 4, 0), c[0]);
            }
            assertThrows(RuntimeException.class, () -> manager.setCellValue(0, 4, 0, "=SUM(1"));
        }
    }
}
