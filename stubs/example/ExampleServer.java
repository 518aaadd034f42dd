// Stand-in for the host: a server with one world, two factions and one field battle, ticked 1500 times.
package example;

import com.example.tankmod.TankEntity;
import com.example.villagerecruits.VillageRecruits;
import com.example.villagerecruits.battles.Battle;
import com.example.villagerecruits.battles.BattleData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.tanks.TankManager;
import com.example.villagerecruits.technology.Technology;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.event.TickEvent;

public final class ExampleServer {

    private ExampleServer() {}

    public static void main(String[] args) {
        new VillageRecruits();
        ServerLevel level = new ServerLevel(new DimensionDataStorage());
        ServerPlayer player = new ServerPlayer(level);
        player.m_6034_(0, 64, 10);
        level.m_7967_(player);

        BlockPos site = new BlockPos(0, 64, 0);
        BlockPos west = addFaction("west", new BlockPos(-100, 64, 0));
        BlockPos east = addFaction("east", new BlockPos(100, 64, 0));
        BattleData.ACTIVE.add(new Battle(site, "west", west, "east", east));

        MinecraftServer server = new MinecraftServer(level);
        for (int tick = 1; tick <= 1500; tick++) {
            level.gameTime++;
            // Only the END phase is posted here, straight to the handler; Forge posts a START
            // event before each tick as well, through its event bus.
            VillageRecruits.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
            if (tick % 100 == 0) {
                System.out.println("tick " + tick + ": " + TankManager.diagnose());
                System.out.println("  last refusal: " + TankManager.lastRefusal());
            }
        }
        for (TankEntity tank : level.m_45976_(TankEntity.class, null)) {
            System.out.printf("tank at %.1f,%.1f heading %.1f throttle %.1f%n",
                tank.m_20185_(), tank.m_20189_(), tank.m_146908_(), tank.throttle);
        }
    }

    private static BlockPos addFaction(String id, BlockPos center) {
        VillageFaction faction = new VillageFaction(id);
        faction.centers.add(center);
        faction.technologies.add(Technology.BATTLE_TANKS);
        VillageFactionManager.FACTIONS.put(id, faction);
        return center;
    }
}
