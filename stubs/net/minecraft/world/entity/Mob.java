// Stand-in for Minecraft's Mob: a living entity with its own navigation.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.navigation.PathNavigation;

public class Mob extends LivingEntity {
    private final PathNavigation navigation = new PathNavigation(this);

    public Mob(ServerLevel level) { super(level); }

    public PathNavigation m_21573_() { return navigation; }
}
