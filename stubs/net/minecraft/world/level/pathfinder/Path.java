// Stand-in for Minecraft's Path: the nodes of a planned route.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;

public class Path {
    private final List<BlockPos> nodes;

    public Path(List<BlockPos> nodes) { this.nodes = nodes; }

    public int m_77398_() { return nodes.size(); }
    public BlockPos m_77396_(int i) { return nodes.get(i); }
}
