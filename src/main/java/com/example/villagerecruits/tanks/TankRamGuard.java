package com.example.villagerecruits.tanks;

import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the tanks the mod drives from ramming anyone their crew would not shoot: a driven tank
 * runs over whatever stands in its way, which the crew never chose.
 */
@Mod.EventBusSubscriber(modid = "villagerecruits")
public final class TankRamGuard {

    /** The game time each vehicle was last driven by {@link TankManager}. */
    private static final Map<Entity, Long> LAST_DRIVEN = new WeakHashMap<>();

    private TankRamGuard() {}

    /**
     * Called each time a vehicle is driven. Entries are weakly held, so a vehicle that is no
     * longer referenced drops out without removal.
     */
    public static void note(Entity vehicle, long gameTime) { LAST_DRIVEN.put(vehicle, gameTime); }

    /** Cancels damage dealt by a vehicle driven this tick or the last to a non-enemy of its crew. */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        Entity vehicle = event.getSource().m_7640_();
        Long driven = vehicle == null ? null : LAST_DRIVEN.get(vehicle);
        // "> 1" spares damage on the tick of the note and the next one. Noted at 1201: guarded at
        // 1202, not at 1203.
        if (driven == null || vehicle.m_9236_().m_46467_() - driven > 1) return;
        // A vehicle whose passenger read here is not a recruit deals its damage as normal.
        if (vehicle.m_146895_() instanceof AbstractRecruitEntity crew
                && !FactionTargeting.isEnemy(crew, event.getEntity())) event.setCanceled(true);
    }
}
