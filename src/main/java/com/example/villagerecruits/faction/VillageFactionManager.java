package com.example.villagerecruits.faction;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/** Every faction by id, in the order added. */
public final class VillageFactionManager {

    /**
     * Insertion order is kept, so passes over all factions run in the order the factions were
     * added.
     */
    public static final Map<String, VillageFaction> FACTIONS = new LinkedHashMap<>();

    private VillageFactionManager() {}

    public static Collection<VillageFaction> getAllFactions() { return FACTIONS.values(); }

    /** The faction with this id, or null. */
    public static VillageFaction getFaction(String id) { return FACTIONS.get(id); }

    /**
     * Returns the faction's own list, so changes to it show in the faction.
     */
    public static List<BlockPos> getAllCentersOfFaction(VillageFaction faction) { return faction.centers; }
}
