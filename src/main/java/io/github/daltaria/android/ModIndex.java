package io.github.daltaria.android;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Mods overlaid on the game folder. Every folder inside the mods folder is one mod whose files sit
 * at game-relative paths; mods are checked in name order and the first that has a path wins.
 */
public final class ModIndex {
    private final List<String> names;
    private final List<GameIndex> mods;

    private ModIndex(List<String> names, List<GameIndex> mods) {
        this.names = Collections.unmodifiableList(names);
        this.mods = Collections.unmodifiableList(mods);
    }

    public static ModIndex empty() {
        return new ModIndex(new ArrayList<>(), new ArrayList<>());
    }

    /** Indexes each folder of modsDir as one mod. A missing folder gives an empty index. */
    public static ModIndex build(File modsDir) throws Exception {
        List<String> names = new ArrayList<>();
        List<GameIndex> mods = new ArrayList<>();
        File[] children = modsDir == null ? null : modsDir.listFiles(File::isDirectory);
        if (children == null) return empty();
        Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (File child : children) {
            names.add(child.getName());
            mods.add(GameIndex.build(child));
        }
        return new ModIndex(names, mods);
    }

    public GameIndex.Entry get(String relativePath) {
        for (GameIndex mod : mods) {
            GameIndex.Entry entry = mod.get(relativePath);
            if (entry != null) return entry;
        }
        return null;
    }

    public boolean exists(String relativePath) {
        return get(relativePath) != null;
    }

    public int modCount() {
        return mods.size();
    }

    public String summary() {
        return String.join(", ", names);
    }
}
