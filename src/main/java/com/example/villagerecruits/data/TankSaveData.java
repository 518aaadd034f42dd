package com.example.villagerecruits.data;

import com.example.villagerecruits.tanks.TankStock;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saves {@link TankStock#PARKED} with the world: one entry per village centre, keyed by the
 * centre's long key written as text.
 */
public final class TankSaveData extends SavedData {

    /**
     * The storage key; a different name makes existing worlds load with no stock.
     */
    private static final String NAME = "villagerecruits_tanks";

    /** A new world has no stock, so whatever was parked in the last one is dropped. */
    private TankSaveData() { TankStock.PARKED.clear(); }

    public static TankSaveData get(ServerLevel level) {
        // Loading and creating both go through the constructor, which clears PARKED, so callers
        // get the data before they touch PARKED.
        return level.m_8895_().m_164861_(TankSaveData::load, TankSaveData::new, NAME);
    }

    private static TankSaveData load(CompoundTag tag) {
        TankSaveData data = new TankSaveData();
        // Keys were written with Long.toString, so parseLong reads them back; a non-numeric key
        // throws.
        for (String key : tag.m_128431_()) TankStock.PARKED.put(Long.parseLong(key), tag.m_128451_(key));
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        TankStock.PARKED.forEach((key, count) -> tag.m_128405_(Long.toString(key), count));
        return tag;
    }
}
