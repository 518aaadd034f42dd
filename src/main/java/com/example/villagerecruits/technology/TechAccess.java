package com.example.villagerecruits.technology;

import com.example.villagerecruits.faction.VillageFaction;

/** Answers whether a faction may use a technology. */
public final class TechAccess {

    private TechAccess() {}

    /** True when the faction has researched it. */
    public static boolean isActive(VillageFaction faction, Technology tech) {
        // An empty technology set makes this false.
        return faction.technologies.contains(tech);
    }
}
