package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

/** Whether a village is besieged. */
public final class VillageUnderAttack {

    private VillageUnderAttack() {}

    /**
     * True while a living recruit tagged as an attacker, of a faction other than this one, stands
     * within the garrison defence radius of the centre.
     */
    public static boolean isUnderAttack(ServerLevel level, String factionId, BlockPos center) {
        AABB box = new AABB(center).m_82400_(VRConfig.COMMON.GARRISON_DEFENSE_RADIUS.get());
        // One match is enough; the list is only tested for emptiness.
        return !level.m_6443_(AbstractRecruitEntity.class, box, e -> {
            if (!e.m_6084_() || !e.getPersistentData().m_128471_("VR_Attacker")) return false;
            String fid = e.getPersistentData().m_128461_("VillageFactionID");
            // A recruit with no faction tag never counts as an attacker, the same rule
            // FactionTargeting uses.
            return !fid.isEmpty() && !fid.equals(factionId);
        }).isEmpty();
    }
}
