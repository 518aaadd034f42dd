package com.example.villagerecruits.tanks;

import com.example.villagerecruits.data.TankSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Tanks parked at village centres. Every change gets {@link TankSaveData} first and changes
 * {@link #PARKED} after, since a newly created save data starts with an empty stock.
 */
public final class TankStock {

    /** Tanks parked per village centre, keyed by {@code BlockPos.m_121878_()}; no entry means none. */
    public static final Map<Long, Integer> PARKED = new HashMap<>();

    private TankStock() {}

    /** A village keeps one tank parked: builds one only while the centre has none. */
    public static boolean build(ServerLevel level, VillageFaction faction, BlockPos center) {
        // Fetched before the check, because a newly created save data clears PARKED.
        TankSaveData data = TankSaveData.get(level);
        // An entry with any count blocks building, so building never adds a second tank.
        if (PARKED.containsKey(center.m_121878_())) return false;
        PARKED.put(center.m_121878_(), 1);
        data.m_77762_();
        return true;
    }

    /** Takes one tank from the faction's village with stock nearest to {@code near}; null when none has one. */
    public static BlockPos takeFrom(ServerLevel level, VillageFaction faction, BlockPos near) {
        TankSaveData data = TankSaveData.get(level);
        BlockPos best = null;
        for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(faction)) {
            // Null centres are skipped.
            if (c != null && PARKED.containsKey(c.m_121878_())
                    && (best == null || c.m_123331_(near) < best.m_123331_(near))) best = c;
        }
        if (best == null) return null;
        // 2 becomes 1, and 1 removes the entry, so "no entry" still means none.
        PARKED.computeIfPresent(best.m_121878_(), (k, n) -> n > 1 ? n - 1 : null);
        data.m_77762_();
        return best;
    }

    public static void returnHome(ServerLevel level, BlockPos center) {
        returnHomeKey(level, center.m_121878_());
    }

    public static void returnHomeKey(ServerLevel level, long centerKey) {
        TankSaveData data = TankSaveData.get(level);
        // Adds one to any count, so returns can stack more than one tank at a centre.
        PARKED.merge(centerKey, 1, Integer::sum);
        data.m_77762_();
    }
}
