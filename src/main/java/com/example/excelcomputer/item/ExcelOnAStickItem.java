/*
 * Item whose method_7836 shows the same WorkbookPickerScreen as ExcelComputerBlock, under the same
 * level.method_8608() check, and returns class_1269.field_5812 in every case.
 */
package com.example.excelcomputer.item;

import com.example.excelcomputer.WorkbookPickerScreen;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1937;
import net.minecraft.class_310;

public class ExcelOnAStickItem extends class_1792 {
    public ExcelOnAStickItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public class_1269 method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        if (level.method_8608()) {
            class_310.method_1551().method_1507(new WorkbookPickerScreen());
        }
        return class_1269.field_5812;
    }
}
