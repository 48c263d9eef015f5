/*
 * Checks the mod from outside: a full launch through Main.main, using the block and the stick, and
 * the picker that lists workbooks from the game directory's workbooks folder.
 * class_310.method_1551 returns one static client, so its currentScreen carries over from test to
 * test. Each test therefore gets its own temporary game directory and starts with no screen.
 * Screen contents are checked through the text that SpreadsheetScreenTest.texts collects, and
 * clicks go to whichever screen is open at that moment.
 */
package com.example.excelcomputer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.example.excelcomputer.block.ModBlocks;
import com.example.excelcomputer.item.ModItems;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.main.Main;
import net.minecraft.class_11909;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3965;

class ExcelComputerTest {
    @TempDir
    Path dir;
    private final class_310 client = class_310.method_1551();

    @BeforeEach
    void closeScreen() {
        // The workbooks folder is looked up under the game directory, so each test starts with
        // none. Passing null to method_1507 clears the screen without initialising anything.
        FabricLoader.getInstance().setGameDir(this.dir);
        this.client.method_1507(null);
    }

    /**
     * class_2680.onUse hands the use to the block. clientWorld sets what the world's method_8608
     * reports, and the player, position and hit are empty objects.
     */
    private class_1269 useBlock(boolean clientWorld) {
        return new class_2680(ModBlocks.EXCEL_COMPUTER)
                .onUse(new class_1937(clientWorld), new class_1657(), new class_2338(), new class_3965());
    }

    /**
     * A new picker is opened on every call, so the folder is read again. The texts come back in
     * draw order.
     */
    private List<String> pickerTexts() {
        this.client.method_1507(new WorkbookPickerScreen());
        return SpreadsheetScreenTest.texts(this.client.currentScreen);
    }

    private void click(double x, double y) {
        this.client.currentScreen.method_25402(new class_11909(x, y, 0, false), false);
    }

    @Test
    void gameLoadsTheModFromFabricModJson() throws Exception {
        // The standard streams are swapped for the launch and restored in finally, so a failing
        // launch cannot leave later tests reading from or printing into these buffers.
        InputStream in = System.in;
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        try {
            // Each line names a creative tab, and the assertion below expects one item id per tab,
            // printed in the same order.
            System.setIn(new ByteArrayInputStream(
                    "tab minecraft:tools_and_utilities\ntab minecraft:functional_blocks\n".getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            System.setErr(new PrintStream(logged, true, StandardCharsets.UTF_8));
            Main.main(new String[] {"--gameDir", this.dir.toString()});
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }

        // Carriage returns are dropped so the check holds whatever line separator println uses.
        assertEquals("excelcomputer:excel_on_a_stick\nexcelcomputer:excel_computer\n",
                printed.toString(StandardCharsets.UTF_8).replace("\r", ""));
        assertTrue(logged.toString(StandardCharsets.UTF_8).contains("Columns and rows, delicious."));
        assertEquals(1, ModItems.EXCEL_ON_A_STICK.getMaxCount());
    }

    @Test
    void blockOpensThePickerOnTheClientOnly() {
        // In a world whose method_8608 is false, the use still succeeds but no screen opens.
        assertSame(class_1269.field_5812, this.useBlock(false));
        assertNull(this.client.currentScreen);

        assertSame(class_1269.field_5812, this.useBlock(true));
        assertInstanceOf(WorkbookPickerScreen.class, this.client.currentScreen);
    }

    @Test
    void stickOpensThePicker() {
        class_1269 result = ModItems.EXCEL_ON_A_STICK.method_7836(new class_1937(true), new class_1657(), class_1268.MAIN_HAND);

        assertSame(class_1269.field_5812, result);
        assertInstanceOf(WorkbookPickerScreen.class, this.client.currentScreen);
    }

    @Test
    void pickerListsWorkbooksAndOpensOne() throws Exception {
        Path folder = Files.createDirectories(this.dir.resolve("workbooks"));
        // Writes eight empty files, i.XLSX down to b.XLSX. With a.xlsx that makes nine matches,
        // and the list below expects them sorted by name, matched with the extension in any case
        // and cut at eight, which drops i.XLSX.
        for (char name = 'i'; name > 'a'; name--) {
            Files.writeString(folder.resolve(name + ".XLSX"), "");
        }
        SpreadsheetScreenTest.writeWorkbook(folder.resolve("a.xlsx"));
        // Neither a file with another extension nor a directory named like a workbook is listed.
        Files.writeString(folder.resolve("notes.txt"), "not listed");
        Files.createDirectory(folder.resolve("folder.xlsx"));

        // At most eight buttons.
        assertEquals(List.of("a.xlsx", "b.XLSX", "c.XLSX", "d.XLSX", "e.XLSX", "f.XLSX", "g.XLSX", "h.XLSX",
                "Refresh", "Close", "Select a workbook"), this.pickerTexts());
        // The point (250, 70) is on the first file button, a.xlsx, which replaces the picker with
        // a SpreadsheetScreen for that file.
        this.click(250, 70);
        assertInstanceOf(SpreadsheetScreen.class, this.client.currentScreen);
        assertTrue(SpreadsheetScreenTest.texts(this.client.currentScreen).contains("a.xlsx"));
    }

    @Test
    void pickerReportsAMissingOrUnreadableFolder() throws Exception {
        // The folder does not exist yet, so opening the picker creates it and shows the empty
        // message.
        assertTrue(this.pickerTexts().contains("No .xlsx files found in the workbooks folder"));
        assertTrue(Files.isDirectory(this.dir.resolve("workbooks")));

        SpreadsheetScreenTest.writeWorkbook(this.dir.resolve("workbooks/new.xlsx"));
        // Refresh at (230, 320) shows the file written after the picker opened, and Close at (330,
        // 320) leaves no screen open.
        this.click(230, 320);
        assertTrue(SpreadsheetScreenTest.texts(this.client.currentScreen).contains("new.xlsx"));
        this.click(330, 320);
        assertNull(this.client.currentScreen);

        Files.delete(this.dir.resolve("workbooks/new.xlsx"));
        Files.delete(this.dir.resolve("workbooks"));
        // A regular file where the folder should be makes the listing fail, which gives a
        // different message from the empty case.
        Files.writeString(this.dir.resolve("workbooks"), "a file, not a folder");
        assertTrue(this.pickerTexts().contains("Could not read the workbooks folder"));
    }
}
