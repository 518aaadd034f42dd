/*
 * Holds one field battle as fixed data: where it is fought and, for each side, a faction id and a
 * home village centre, all set once in the constructor and never changed.
 */
package com.example.villagerecruits.battles;

import java.util.UUID;

import net.minecraft.core.BlockPos;

/** A field battle: where it is fought and the village each side marched from. */
public final class Battle {

    /**
     * Random per instance, so two battles at one site stay apart.
     */
    public final UUID id = UUID.randomUUID();
    public final BlockPos site;
    public final String attackerFactionId;
    public final BlockPos attackerCenter;
    public final String defenderFactionId;
    public final BlockPos defenderCenter;

    public Battle(BlockPos site, String attackerFactionId, BlockPos attackerCenter,
                  String defenderFactionId, BlockPos defenderCenter) {
        this.site = site;
        this.attackerFactionId = attackerFactionId;
        this.attackerCenter = attackerCenter;
        this.defenderFactionId = defenderFactionId;
        this.defenderCenter = defenderCenter;
    }
}
