// Stand-in for Minecraft's DimensionDataStorage: saved data by name, "saved" as tags in memory.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> loaded = new HashMap<>();
    private final Map<String, CompoundTag> saved = new HashMap<>();

    /** The loaded data of that name; else loads it from the last save; else creates it. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        return (T) loaded.computeIfAbsent(name, n -> saved.containsKey(n) ? load.apply(saved.get(n)) : create.get());
    }

    /** Saves every dirty data and forgets what was loaded, as a restart would. */
    public void m_78151_() {
        loaded.forEach((name, data) -> { if (data.m_77764_()) saved.put(name, data.m_7176_(new CompoundTag())); });
        // Minecraft keeps loaded data after saving; here later lookups reload it.
        loaded.clear();
    }
}
