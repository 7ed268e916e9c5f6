// Stand-in for Minecraft's DimensionDataStorage: a level's saved data by name, loaded from its data/
// folder on first use and written back when dirty.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path dir;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path dir) {
        this.dir = dir;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, ignored -> load(factory, dir.resolve(name + ".dat")));
    }

    private static <T extends SavedData> T load(SavedData.Factory<T> factory, Path file) {
        if (!Files.exists(file)) {
            return factory.constructor().get();
        }
        try {
            // Registries come as null here, where Minecraft passes the server's registries and
            // first runs its data fixers.
            return factory.deserializer().apply(NbtIo.read(file), null);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public void save() throws IOException {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            if (entry.getValue().isDirty()) {
                // Null registries here too.
                NbtIo.write(entry.getValue().save(new CompoundTag(), null), dir.resolve(entry.getKey() + ".dat"));
                entry.getValue().setDirty(false);
            }
        }
    }
}
