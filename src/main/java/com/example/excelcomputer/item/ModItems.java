/*
 * Builds and registers the excel_on_a_stick item as an ExcelOnAStickItem during static
 * initialization; initialize forces that and lists the item in the class_7706.field_41060 entries.
 */
package com.example.excelcomputer.item;

import com.example.excelcomputer.ExcelComputer;

import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.class_1792;
import net.minecraft.class_2378;
import net.minecraft.class_5321;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public class ModItems {
    public static final class_5321<class_1792> EXCEL_ON_A_STICK_KEY = class_5321.method_29179(
            class_7924.field_41197,
            ExcelComputer.id("excel_on_a_stick")
    );

    /**
     * The key built above is used for both the registration and the item settings, so the two
     * always agree.
     */
    public static final class_1792 EXCEL_ON_A_STICK = class_2378.method_39197(
            class_7923.field_41178,
            EXCEL_ON_A_STICK_KEY,
            new ExcelOnAStickItem(new class_1792.class_1793()
                    .method_63686(EXCEL_ON_A_STICK_KEY)
                    .method_7889(1))
    );

    public static void initialize() {
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_41060)
                .register(entries -> entries.method_45421(EXCEL_ON_A_STICK));
    }
}
