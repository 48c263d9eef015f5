// Stand-in for Fabric Loader's FabricLoader, not its code: knows the game directory.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of("").toAbsolutePath();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return this.gameDir;
    }

    /**
     * FabricLoader has no such setter.
     */
    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }
}
