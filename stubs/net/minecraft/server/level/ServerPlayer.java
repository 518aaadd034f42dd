// Stand-in for Minecraft's ServerPlayer: a player and its game mode.
package net.minecraft.server.level;

import net.minecraft.world.entity.LivingEntity;

public class ServerPlayer extends LivingEntity {
    public boolean creative, spectator;

    public ServerPlayer(ServerLevel level) { super(level); }

    public boolean m_7500_() { return creative; }
    public boolean m_5833_() { return spectator; }
}
