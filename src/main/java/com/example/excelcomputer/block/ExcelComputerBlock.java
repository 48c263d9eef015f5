/*
 * Block whose method_55766 shows a WorkbookPickerScreen through class_310.method_1551() only when
 * level.method_8608() is true, and returns class_1269.field_5812 either way.
 */
package com.example.excelcomputer.block;

import com.example.excelcomputer.WorkbookPickerScreen;

import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_4970;

public class ExcelComputerBlock extends class_2248 {
    public ExcelComputerBlock(class_4970.class_2251 settings) {
        super(settings);
    }

    @Override
    public class_1269 method_55766(
            class_2680 state,
            class_1937 level,
            class_2338 pos,
            class_1657 player,
            class_3965 hit
    ) {
        // ExcelOnAStickItem uses the same guard, so the block and the item lead to the same
        // picker.
        if (level.method_8608()) {
            class_310.method_1551().method_1507(new WorkbookPickerScreen());
        }
        return class_1269.field_5812;
    }
}
