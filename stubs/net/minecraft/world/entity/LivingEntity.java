// Stand-in for Minecraft's LivingEntity.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;

public class LivingEntity extends Entity {
    /**
     * No health or hurt handling here, unlike Minecraft's.
     */
    public LivingEntity(ServerLevel level) { super(level); }
}
