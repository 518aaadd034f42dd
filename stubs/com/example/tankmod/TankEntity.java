// Stand-in for the tank mod's TankEntity: a tank with a throttle, a heading and a magazine of shells.
package com.example.tankmod;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class TankEntity extends Mob {
    public static final int MAGAZINE = 8;

    public float throttle;
    public int shells = MAGAZINE;
    public Entity lastShot;

    public TankEntity(ServerLevel level) { super(level); }

    public void drive(float throttle, float yaw) {
        this.throttle = throttle;
        m_146922_(yaw);
    }

    /** Fires one shell at the target; false when the magazine is empty. */
    public boolean fireAt(Entity target) {
        if (shells <= 0) return false;
        shells--;
        lastShot = target;
        return true;
    }

    public void refill() { shells = MAGAZINE; }
}
