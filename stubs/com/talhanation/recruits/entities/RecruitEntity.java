// Stand-in for the Recruits mod's RecruitEntity: a plain recruit.
package com.talhanation.recruits.entities;

import net.minecraft.server.level.ServerLevel;

public class RecruitEntity extends AbstractRecruitEntity {
    public RecruitEntity(ServerLevel level) { super(level); }
}
