/*
 * Finds spreadsheets in a workbooks folder under the game directory: regular files whose names end
 * in .xlsx in any letter case, returned sorted by name.
 */
package com.example.excelcomputer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

public class WorkbookFiles {
    /** Lists the .xlsx files in the game directory's workbooks folder, creating the folder when missing. */
    public static List<Path> listWorkbooks() throws IOException {
        Path folder = FabricLoader.getInstance().getGameDir().resolve("workbooks");
        Files.createDirectories(folder);
        // Closing the stream releases the open directory handle it holds.
        try (Stream<Path> files = Files.list(folder)) {
            return files
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".xlsx"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList();
        }
    }
}
