// Stand-in for Minecraft's game launcher, not the game's code: starts the mods as the game does, then plays
// the player's part from commands on standard input and prints what each gives.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroupEntries;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3965;
import net.minecraft.class_437;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

public class Main {
    private static double mouseX;
    private static double mouseY;

    public static void main(String[] args) throws Exception {
        // As in the game, the log shows INFO lines whatever level the build tool set, and Apache POI's
        // Log4j calls have a logger.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        class_310 client = class_310.method_1551();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--gameDir" -> FabricLoader.getInstance().setGameDir(Path.of(args[i + 1]).toAbsolutePath());
                case "--width" -> client.width = Integer.parseInt(args[i + 1]);
                case "--height" -> client.height = Integer.parseInt(args[i + 1]);
                default -> { }
            }
        }
        startMods();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.println(run(client, line.strip()));
            }
        }
    }

    // Calls onInitialize() on each main entrypoint named in a fabric.mod.json on the class path.
    private static void startMods() throws Exception {
        // Mods come only from fabric.mod.json files on the class path; Fabric Loader also loads
        // mod jars from the game directory's mods folder.
        Enumeration<URL> files = Main.class.getClassLoader().getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has("main")) {
                    continue;
                }
                // Only main entrypoints, loaded by class name, run here; Fabric Loader also runs
                // client entrypoints on a client and accepts field and method references as
                // entrypoints.
                for (JsonElement entrypoint : entrypoints.getAsJsonArray("main")) {
                    Class<?> type = Class.forName(entrypoint.getAsString());
                    ((ModInitializer) type.getDeclaredConstructor().newInstance()).onInitialize();
                }
            }
        }
    }

    private static String run(class_310 client, String line) {
        String[] words = line.split(" ");
        String rest = line.substring(words[0].length()).strip();
        List<String> options = List.of(words);
        switch (words[0]) {
            case "use":
                return use(client, id(rest));
            case "tab":
                return tab(id(rest));
            case "clipboard":
                if (rest.isEmpty()) {
                    return client.field_1774.method_1460().replace("\t", "\\t").replace("\n", "\\n");
                }
                client.field_1774.method_1455(rest.replace("\\t", "\t").replace("\\n", "\n"));
                return "clipboard set";
            default:
                break;
        }
        class_437 screen = client.currentScreen;
        if (screen == null) {
            return "no screen";
        }
        boolean handled;
        switch (words[0]) {
            case "render" -> {
                return render(screen);
            }
            case "click", "drag", "release" -> {
                double x = Double.parseDouble(words[1]);
                double y = Double.parseDouble(words[2]);
                int button = words.length > 3 && !words[3].equals("shift") ? Integer.parseInt(words[3]) : 0;
                class_11909 click = new class_11909(x, y, button, options.contains("shift"));
                handled = switch (words[0]) {
                    case "click" -> screen.method_25402(click, false);
                    case "drag" -> screen.method_25403(click, x - mouseX, y - mouseY);
                    default -> screen.method_25406(click);
                };
                mouseX = x;
                mouseY = y;
            }
            case "scroll" -> handled = screen.method_25401(
                    Double.parseDouble(words[1]), Double.parseDouble(words[2]), 0, Double.parseDouble(words[3]));
            case "key" -> handled = screen.method_25404(new class_11908(
                    Integer.parseInt(words[1]), options.contains("ctrl"), options.contains("shift")));
            case "type" -> {
                handled = false;
                for (int codepoint : rest.codePoints().toArray()) {
                    handled |= client.currentScreen != null && client.currentScreen.method_25400(new class_11905(codepoint));
                }
            }
            default -> {
                return "unknown command: " + words[0];
            }
        }
        return handled ? "handled" : "not handled";
    }

    private static class_2960 id(String text) {
        int colon = text.indexOf(':');
        return colon < 0
                ? class_2960.method_60655("minecraft", text)
                : class_2960.method_60655(text.substring(0, colon), text.substring(colon + 1));
    }

    // The player right-clicks the block with this id, or else uses the item with this id, on the client's world.
    private static String use(class_310 client, class_2960 id) {
        class_1937 world = new class_1937(true);
        class_1269 result;
        class_2248 block = class_7923.field_41175.get(id);
        class_1792 item = class_7923.field_41178.get(id);
        if (block != null) {
            result = new class_2680(block).onUse(world, new class_1657(), new class_2338(), new class_3965());
        } else if (item != null) {
            result = item.method_7836(world, new class_1657(), class_1268.MAIN_HAND);
        } else {
            return "unknown id: " + id;
        }
        class_437 screen = client.currentScreen;
        return result + ", screen: " + (screen == null
                ? "none"
                : screen.getClass().getSimpleName() + " (" + screen.getTitle().getString() + ")");
    }

    private static String tab(class_2960 id) {
        FabricItemGroupEntries entries = new FabricItemGroupEntries();
        ItemGroupEvents.modifyEntriesEvent(class_7706.keyOf(id)).listeners().forEach(listener -> listener.modifyEntries(entries));
        List<String> ids = new ArrayList<>();
        for (class_1792 item : entries.getItems()) {
            ids.add(String.valueOf(class_7923.field_41178.getId(item)));
        }
        return ids.isEmpty() ? "no items" : String.join("\n", ids);
    }

    private static String render(class_437 screen) {
        class_332 context = new class_332();
        screen.method_25394(context, (int) mouseX, (int) mouseY, 0);
        List<String> lines = new ArrayList<>();
        context.getTexts().stream()
                .sorted(Comparator.comparingInt(class_332.DrawnText::y).thenComparingInt(class_332.DrawnText::x))
                .forEach(text -> lines.add(text.x() + "," + text.y() + ": " + text.text()));
        return String.join("\n", lines);
    }
}
