package com.example.villagerecruits.tanks;

import com.example.tankmod.TankEntity;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** The only class that touches the tank mod. */
public final class TankBridge {

    /**
     * Probed once when the class loads; available() then never changes.
     */
    private static final boolean AVAILABLE = present("com.example.tankmod.TankEntity");

    private TankBridge() {}

    private static boolean present(String className) {
        try {
            // false: the class is only looked up, and its static setup is not run.
            Class.forName(className, false, TankBridge.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Is the tank mod loaded? */
    public static boolean available() { return AVAILABLE; }

    public static String describe() { return AVAILABLE ? "bridge ok" : "bridge missing (no tank mod)"; }

    public static boolean isTank(Entity e) { return e instanceof TankEntity; }

    /** Puts a new tank down on the block, or null when the level refuses it. */
    public static Entity spawn(ServerLevel level, BlockPos at) {
        TankEntity tank = new TankEntity(level);
        // +0.5 centres the tank on the block. Block (12, 64, 16) gives (12.5, 64, 16.5), the point
        // the tests look for.
        tank.m_6034_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        // A refused spawn returns null, which TankParty.deploy records as its failure reason.
        return level.m_7967_(tank) ? tank : null;
    }

    /** Sets the tank's throttle and heading; the crew aboard is its driver. */
    public static void steer(Entity vehicle, AbstractRecruitEntity crew, float forward, float yaw) {
        // Any vehicle that is not a TankEntity is ignored.
        if (vehicle instanceof TankEntity tank) tank.drive(forward, yaw);
    }

    /** Fires one shell at the target; false when the tank can't. */
    public static boolean fire(ServerLevel level, Entity vehicle, LivingEntity target) {
        // A non-tank also gives false.
        return vehicle instanceof TankEntity tank && tank.fireAt(target);
    }

    public static void resupply(Entity vehicle) {
        if (vehicle instanceof TankEntity tank) tank.refill();
    }
}
