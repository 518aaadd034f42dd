package com.example.villagerecruits.faction;

import com.example.villagerecruits.technology.Technology;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

/** A faction of villages: the centres of its villages and what it has researched. */
public final class VillageFaction {

    public final String id;
    public final List<BlockPos> centers = new ArrayList<>();
    /**
     * Read by TechAccess; a new faction starts with nothing researched.
     */
    public final Set<Technology> technologies = EnumSet.noneOf(Technology.class);

    public VillageFaction(String id) { this.id = id; }

    /** One text key per village centre. */
    public static String centerKey(BlockPos center) {
        // (30, 64, 40) gives "30,64,40". This is not the long key that TankStock uses.
        return center.m_123341_() + "," + center.m_123342_() + "," + center.m_123343_();
    }
}
