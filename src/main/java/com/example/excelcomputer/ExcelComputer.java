/*
 * Mod entry point that, on initialization, registers the block and item content and logs one line,
 * and supplies id for putting paths under MOD_ID.
 */
package com.example.excelcomputer;

import com.example.excelcomputer.block.ModBlocks;
import com.example.excelcomputer.item.ModItems;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelComputer implements ModInitializer {
    public static final String MOD_ID = "excelcomputer";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // Register all mod content. Other classes are initialized only when referenced.
        ModBlocks.initialize();
        ModItems.initialize();
        LOGGER.info("Columns and rows, delicious.");
    }

    /**
     * ModBlocks and ModItems build all of their keys through this, so every one of them shares
     * MOD_ID as its namespace.
     */
    public static class_2960 id(String path) {
        return class_2960.method_60655(MOD_ID, path);
    }
}
