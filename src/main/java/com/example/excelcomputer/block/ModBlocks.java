/*
 * Builds and registers the excel_computer block and a class_1747 item for it during static
 * initialization, with both keys made through ExcelComputer.id. initialize forces that
 * initialization and adds the item to the class_7706.field_40197 entries.
 */
package com.example.excelcomputer.block;

import com.example.excelcomputer.ExcelComputer;

import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public class ModBlocks {
    private static class_5321<class_2248> blockKey(String name) {
        return class_5321.method_29179(class_7924.field_41254, ExcelComputer.id(name));
    }

    private static class_5321<class_1792> itemKey(String name) {
        return class_5321.method_29179(class_7924.field_41197, ExcelComputer.id(name));
    }

    /**
     * The key must exist before the block is built, because method_63500 puts it into the block
     * settings and the same key is used for the registration.
     */
    public static final class_5321<class_2248> EXCEL_COMPUTER_KEY = blockKey("excel_computer");
    public static final class_2248 EXCEL_COMPUTER = class_2378.method_39197(
            class_7923.field_41175,
            EXCEL_COMPUTER_KEY,
            new ExcelComputerBlock(class_4970.class_2251.method_9637()
                    .method_9632(1.0F)
                    .method_63500(EXCEL_COMPUTER_KEY))
    );

    /**
     * Depends on EXCEL_COMPUTER being assigned above, since static fields run in textual order;
     * itemKey is called twice with the same name, once for the registration and once for the item
     * settings.
     */
    public static final class_1792 EXCEL_COMPUTER_ITEM = class_2378.method_39197(
            class_7923.field_41178,
            itemKey("excel_computer"),
            new class_1747(EXCEL_COMPUTER, new class_1792.class_1793()
                    .method_63686(itemKey("excel_computer"))
                    .method_63685())
    );

    /**
     * The static fields have already run by the time this body executes, so hooking the entries
     * callback is all that is left.
     */
    public static void initialize() {
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40197)
                .register(entries -> entries.method_45421(EXCEL_COMPUTER_ITEM));
    }
}
