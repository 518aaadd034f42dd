package com.example.villagerecruits.entities.ai;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.entity.LivingEntity;

/** Who a recruit counts as an enemy. */
public final class FactionTargeting {

    private FactionTargeting() {}

    /** True when the target belongs to a faction, and not to the recruit's. */
    public static boolean isEnemy(AbstractRecruitEntity recruit, LivingEntity target) {
        String theirs = target.getPersistentData().m_128461_("VillageFactionID");
        // An empty tag on the target means never an enemy. An empty tag on the recruit makes every
        // tagged target one.
        return !theirs.isEmpty() && !theirs.equals(recruit.getPersistentData().m_128461_("VillageFactionID"));
    }
}
