/*
 * Lists the workbook paths from WorkbookFiles.listWorkbooks as buttons, each passing a new
 * SpreadsheetScreen for its path to field_22787.method_1507, alongside Refresh and Close buttons.
 * method_25426 builds the buttons and sets status, which method_25394 draws above them.
 */
package com.example.excelcomputer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class WorkbookPickerScreen extends class_437 {
    private String status = "Choose a workbook to open";

    public WorkbookPickerScreen() {
        super(class_2561.method_43470("Excel Computer"));
    }

    @Override
    protected void method_25426() {
        int centerX = this.field_22789 / 2;
        int startY = 65;

        try {
            List<Path> workbooks = WorkbookFiles.listWorkbooks();
            if (workbooks.isEmpty()) {
                status = "No .xlsx files found in the workbooks folder";
            } else {
                status = "Select a workbook";
                // At most eight files get buttons, placed 25 apart from y 65, so the eighth sits
                // at 65 + 7 × 25 = 240; any further files get no button.
                int visibleCount = Math.min(workbooks.size(), 8);
                for (int i = 0; i < visibleCount; i++) {
                    Path path = workbooks.get(i);
                    String name = path.getFileName().toString();
                    this.method_37063(class_4185.method_46430(
                                    class_2561.method_43470(name),
                                    button -> this.field_22787.method_1507(new SpreadsheetScreen(path))
                            ).method_46434(centerX - 110, startY + i * 25, 220, 20)
                            .method_46431());
                }
            }
        } catch (IOException exception) {
            status = "Could not read the workbooks folder";
        }

        // Refresh calls method_37067 and then reruns method_25426, so the folder is listed again
        // and status is recomputed.
        this.method_37063(class_4185.method_46430(
                        class_2561.method_43470("Refresh"),
                        button -> {
                            this.method_37067();
                            this.method_25426();
                        }
                ).method_46434(centerX - 100, this.field_22790 - 45, 95, 20)
                .method_46431());

        this.method_37063(class_4185.method_46430(
                        class_2561.method_43470("Close"),
                        button -> this.method_25419()
                ).method_46434(centerX + 5, this.field_22790 - 45, 95, 20)
                .method_46431());
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        // Drawn at x = centre − 110, left-aligned with the workbook buttons, and at y 45, just
        // above the first button at 65.
        graphics.method_25303(this.field_22793, this.status, this.field_22789 / 2 - 110, 45, 0xFFFFFFFF);
    }
}
