// Stand-in for Minecraft's PathNavigation: plans a straight route of one node per block.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;

public class PathNavigation {
    private final Mob mob;

    public PathNavigation(Mob mob) { this.mob = mob; }

    /**
     * Ignores accuracy and solid blocks and always returns a path; Minecraft's pathfinder can
     * return null.
     */
    public Path m_7864_(BlockPos goal, int accuracy) {
        BlockPos start = mob.m_20183_();
        double dx = goal.m_123341_() - start.m_123341_(), dz = goal.m_123343_() - start.m_123343_();
        int steps = (int) Math.max(Math.abs(dx), Math.abs(dz));
        List<BlockPos> nodes = new ArrayList<>();
        for (int i = 1; i <= steps; i++) {
            nodes.add(new BlockPos((int) Math.round(start.m_123341_() + dx * i / steps), goal.m_123342_(),
                (int) Math.round(start.m_123343_() + dz * i / steps)));
        }
        return new Path(nodes);
    }
}
