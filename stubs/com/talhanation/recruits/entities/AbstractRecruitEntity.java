// Stand-in for the Recruits mod's AbstractRecruitEntity: the base of every recruit.
package com.talhanation.recruits.entities;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

public abstract class AbstractRecruitEntity extends Mob {
    protected AbstractRecruitEntity(ServerLevel level) { super(level); }
}
