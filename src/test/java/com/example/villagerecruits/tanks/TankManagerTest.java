/*
 * Runs TankManager through whole server ticks on a stub level to check the tank jobs from end to
 * end: stock building, sending tanks to battles and sieges, driving and firing, recall, debug
 * deployments, clearing, refusal messages, the ram guard and saved stock. Faction map, battles,
 * parked stock and deployments are shared statics, so each test clears them before it starts. The
 * clock also starts at 1199, so the first tick lands on 1200. Helpers place factions and bodies,
 * advance the clock and find tanks by their exact position.
 */
package com.example.villagerecruits.tanks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.tankmod.TankEntity;
import com.example.villagerecruits.VillageRecruits;
import com.example.villagerecruits.battles.Battle;
import com.example.villagerecruits.battles.BattleData;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.technology.Technology;
import com.talhanation.recruits.entities.RecruitEntity;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TankManagerTest {

    private static final BlockPos SITE = new BlockPos(0, 64, 0);
    private static final BlockPos HOME_A = new BlockPos(30, 64, 40);
    private static final BlockPos HOME_B = new BlockPos(-30, 64, -40);

    private DimensionDataStorage storage;
    private ServerLevel level;
    private MinecraftServer server;
    private ServerPlayer player;
    private Entity lastTarget;

    @BeforeEach
    void setUp() {
        // Every shared static is cleared here, since a deployment, battle or parked entry left
        // over from one test would leak into the next.
        TankManager.reset();
        VillageFactionManager.FACTIONS.clear();
        BattleData.ACTIVE.clear();
        TankStock.PARKED.clear();
        storage = new DimensionDataStorage();
        level = new ServerLevel(storage);
        server = new MinecraftServer(level);
        // Set one short of 1200 because tick() advances the clock before it fires the event.
        level.gameTime = 1199;
        // A player at the origin keeps the fight area entity-ticking; the refusal test moves it
        // far away to break that.
        player = put(new ServerPlayer(level), null, 0, 0);
    }

    @AfterEach
    void restoreConfig() { VRConfig.COMMON.TANKS_ENABLED.set(true); }

    private void tick(int n) {
        for (int i = 0; i < n; i++) {
            // The clock moves first, so the tick sees the new game time; the event is sent with
            // the END phase because only that phase reaches TankManager.
            level.gameTime++;
            VillageRecruits.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        }
    }

    private static VillageFaction faction(String id, boolean tanks, BlockPos... centers) {
        VillageFaction f = new VillageFaction(id);
        f.centers.addAll(List.of(centers));
        if (tanks) f.technologies.add(Technology.BATTLE_TANKS);
        VillageFactionManager.FACTIONS.put(id, f);
        return f;
    }

    private <T extends LivingEntity> T put(T e, String factionId, double x, double z) {
        e.m_6034_(x, 64, z);
        if (factionId != null) e.getPersistentData().m_128359_("VillageFactionID", factionId);
        level.m_7967_(e);
        return e;
    }

    /** A field battle at SITE fought at tick 1200 by "a" from HOME_A and maybe "b" from HOME_B, each with stock. */
    private void fieldBattle(boolean withB) {
        faction("a", true, HOME_A);
        TankStock.returnHome(level, HOME_A);
        if (withB) { faction("b", true, HOME_B); TankStock.returnHome(level, HOME_B); }
        BattleData.ACTIVE.add(new Battle(SITE, "a", HOME_A, withB ? "b" : null, withB ? HOME_B : null));
        tick(1);
    }

    private List<TankEntity> tanks() { return level.m_45976_(TankEntity.class, null); }

    private TankEntity tankAt(double x, double z) {
        // Matches exact coordinates, so expected values must be block centres; if no tank is found
        // it throws and fails the test.
        return tanks().stream().filter(t -> t.m_20185_() == x && t.m_20189_() == z).findFirst().orElseThrow();
    }

    /** Counts the shots fired over {@code n} ticks, keeping the last target in {@link #lastTarget}. */
    private int shots(TankEntity tank, int n) {
        int shots = 0;
        for (int i = 0; i < n; i++) {
            // Cleared before each tick, so a shot is counted only in the tick it was fired.
            tank.lastShot = null;
            tick(1);
            if (tank.lastShot != null) { shots++; lastTarget = tank.lastShot; }
        }
        return shots;
    }

    private TankEntity debugTank(VillageFaction f, BlockPos at) {
        assertTrue(TankManager.debugDeploy(level, f, at));
        return tankAt(at.m_123341_() + 0.5, at.m_123343_() + 0.5);
    }

    // ───────────────────────── one test a job ─────────────────────────

    @Test
    void buildPassParksOneTankAtTheFirstCentreThatAccepts() {
        BlockPos second = new BlockPos(60, 64, 0);
        faction("a", true, HOME_A, second);
        faction("n", false, HOME_B);
        // While disabled, the tick at 1200 parks nothing, not even for the researched faction.
        VRConfig.COMMON.TANKS_ENABLED.set(false);
        tick(1);
        assertTrue(TankStock.PARKED.isEmpty());

        VRConfig.COMMON.TANKS_ENABLED.set(true);
        // Set back to 1199 so the next tick lands on 1200 again. Only the first centre, HOME_A,
        // gets a tank; the second follows 1200 ticks later, at 2400, and the unresearched faction
        // n gets none.
        level.gameTime = 1199;
        tick(1);
        assertEquals(Map.of(HOME_A.m_121878_(), 1), TankStock.PARKED);
        tick(1200);
        assertEquals(Map.of(HOME_A.m_121878_(), 1, second.m_121878_(), 1), TankStock.PARKED);
    }

    @Test
    void fieldBattleBringsOneStockTankPerSideOnItsHomeSide() {
        fieldBattle(true);

        // HOME_A at 30,40 is 50 blocks from SITE in direction 0.6,0.8. Twenty blocks along that
        // line is 12,16, plus 0.5 for the block centre; HOME_B mirrors this to -11.5,-15.5.
        TankEntity a = tankAt(12.5, 16.5);
        assertEquals("a", a.m_146895_().getPersistentData().m_128461_("VillageFactionID"));
        tankAt(-11.5, -15.5);
        assertTrue(TankStock.PARKED.isEmpty());

        // Restocking A and waiting 20 ticks must not bring a third tank, because each side fields
        // one per battle by default.
        TankStock.returnHome(level, HOME_A);
        tick(20);
        assertEquals(2, tanks().size());
    }

    @Test
    void siegeBringsBothSidesAndRecallsThemWhenTheAttackerIsGone() {
        BlockPos near = new BlockPos(100, 64, 0), far = new BlockPos(300, 64, 0);
        faction("d", true, SITE);
        faction("b", true, far, near);
        for (BlockPos c : List.of(SITE, near, far)) TankStock.returnHome(level, c);
        // An attacker-tagged recruit of b stands 10 blocks from d's centre, inside the default 48
        // block defence radius, so SITE counts as besieged.
        RecruitEntity attacker = put(new RecruitEntity(level), "b", 10, 0);
        attacker.getPersistentData().m_128379_("VR_Attacker", true);
        tick(1);

        tankAt(0.5, 0.5);
        // b's tank comes from near, not far, and arrives 20 blocks from SITE toward near, at
        // 20.5,0.5; far keeps its stock.
        assertEquals(near.m_121878_(), tankAt(20.5, 0.5).getPersistentData().m_128454_("VR_TankHome"));
        assertEquals(Map.of(far.m_121878_(), 1), TankStock.PARKED);

        attacker.m_146870_();
        tick(20);
        assertTrue(tanks().isEmpty());
        assertEquals(Map.of(SITE.m_121878_(), 1, near.m_121878_(), 1, far.m_121878_(), 1), TankStock.PARKED);
    }

    @Test
    void driveHeadsForTheObjectiveThenEngagesTheNearestEnemyOncePerCooldown() {
        fieldBattle(false);
        TankEntity tank = tankAt(12.5, 16.5);
        // The heading from 12,16 toward the objective 0,0 is dx -12, dz -16, and the yaw is
        // checked to within 15 degrees.
        assertEquals(1.0f, tank.throttle);
        assertEquals(Math.toDegrees(Math.atan2(-16, -12)) - 90, tank.m_146908_(), 15);

        tank.m_6034_(5.5, 64, 0.5);
        tick(1);
        assertEquals(0f, tank.throttle);

        LivingEntity near = put(new RecruitEntity(level), "b", 15.5, 0.5);
        put(new RecruitEntity(level), "b", 35.5, 0.5);
        // The enemies stand 10 and 30 blocks away. With a 60 tick cooldown, 120 ticks give two
        // shots, and the nearer enemy is the last one hit.
        assertEquals(2, shots(tank, 120));
        assertSame(near, lastTarget);
    }

    @Test
    void recallRemovesTheBodiesAndReturnsOnlyLivingTanks() {
        fieldBattle(true);
        TankEntity a = tankAt(12.5, 16.5);
        LivingEntity crew = (LivingEntity) a.m_146895_();
        // b's tank is killed before the recall, so only a's tank goes back to stock, and PARKED is
        // cleared so that return is its only entry.
        tankAt(-11.5, -15.5).m_146870_();

        BattleData.ACTIVE.clear();
        TankStock.PARKED.clear();
        tick(20);
        assertTrue(a.m_213877_());
        assertTrue(crew.m_213877_());
        assertEquals(Map.of(HOME_A.m_121878_(), 1), TankStock.PARKED);
    }

    @Test
    void debugDeployIsDrivenAndNeverRecalled() {
        VillageFaction a = faction("a", true, HOME_A);
        TankEntity tank = debugTank(a, new BlockPos(50, 64, 0));
        // Moved 30 blocks past its drop point, the debug tank is still driven after 40 ticks and
        // is not recalled, since no battle is behind it.
        tank.m_6034_(80.5, 64, 0.5);
        tick(40);
        assertFalse(tank.m_213877_());
        assertEquals(1.0f, tank.throttle);
        assertTrue(TankManager.diagnose().contains("deployed=1"));

        assertFalse(TankManager.debugDeploy(level, null, SITE));
        assertFalse(TankManager.debugDeploy(level, a, null));
        assertEquals(1, tanks().size());
        assertTrue(TankManager.diagnose().contains("deployed=1"));
    }

    @Test
    void clearAllStandsDownDeploymentsAndSendsOrphansHome() {
        fieldBattle(false);
        TankEntity orphan = put(new TankEntity(level), null, 40, 0);
        // A body from a lost session, tagged with a job that no deployment knows and with a home;
        // clearAll uses that home to send it back to HOME_B.
        orphan.getPersistentData().m_128359_("VR_TankJob", "job of a lost session");
        orphan.getPersistentData().m_128356_("VR_TankHome", HOME_B.m_121878_());

        assertEquals(2, TankManager.clearAll(level));
        assertTrue(tanks().isEmpty());
        assertEquals(Map.of(HOME_A.m_121878_(), 1, HOME_B.m_121878_(), 1), TankStock.PARKED);
        assertTrue(TankManager.diagnose().contains("deployed=0"));
    }

    @Test
    void refusalsAndStatusLineSayWhyNoTankCame() {
        faction("n", false, HOME_B);
        faction("a", true, HOME_A);
        // Set to 19 so the first tick runs at 20, the tick on which the test expects the battle to
        // be handled; each later step waits 20 more ticks.
        level.gameTime = 19;
        BattleData.ACTIVE.add(new Battle(SITE, "n", HOME_B, null, null));
        tick(1);
        assertEquals("n: Battle Tanks not researched", TankManager.lastRefusal());

        BattleData.ACTIVE.set(0, new Battle(SITE, "a", HOME_A, null, null));
        tick(20);
        assertEquals("a: no tank parked at any of its villages (nearest to the fight is 30,40)",
            TankManager.lastRefusal());

        TankStock.returnHome(level, HOME_A);
        // With the player 1000 blocks away, the arrival block 12,16 no longer ticks entities, so
        // no tank is put down.
        player.m_6034_(1000, 64, 1000);
        tick(20);
        assertTrue(TankManager.lastRefusal().startsWith("a: arrival point 12,16 is not entity-ticking"));
        assertEquals("tanks: bridge ok | deployed=0 | parked villages=1 | battles=1 sieges=0/0 awake centres",
            TankManager.diagnose());
    }

    @Test
    void ramGuardSparesNonEnemiesOfADrivenTankOnly() {
        TankEntity tank = debugTank(faction("a", true, HOME_A), SITE);
        tick(1);
        LivingEntity friend = put(new RecruitEntity(level), "a", 2, 0);
        LivingEntity villager = put(new LivingEntity(level), null, 2, 0);
        LivingEntity enemy = put(new RecruitEntity(level), "b", 2, 0);
        // The tick before noted the tank as driven, so friends and faction-less bodies are spared
        // while the enemy is not.
        assertTrue(rammed(tank, friend).isCanceled());
        assertTrue(rammed(tank, villager).isCanceled());
        assertFalse(rammed(tank, enemy).isCanceled());

        TankManager.reset();
        // After reset the manager no longer drives the tank. Two ticks later its last note is more
        // than one tick old, so the guard lets the damage through.
        tick(2);
        assertFalse(rammed(tank, friend).isCanceled());
    }

    private static LivingAttackEvent rammed(TankEntity tank, LivingEntity victim) {
        LivingAttackEvent event = new LivingAttackEvent(victim, new DamageSource(tank));
        TankRamGuard.onAttack(event);
        return event;
    }

    @Test
    void parkedStockSurvivesASaveAndLoad() {
        faction("a", true, HOME_A);
        tick(1);
        storage.m_78151_();
        // Cleared after the storage call, so the entry can only come back through a new level
        // built on the same storage.
        TankStock.PARKED.clear();

        level = new ServerLevel(storage);
        server = new MinecraftServer(level);
        tick(1);
        assertEquals(Map.of(HOME_A.m_121878_(), 1), TankStock.PARKED);
    }

    // ───────────────────────── the rules the jobs rest on ─────────────────────────

    @Test
    void holdsFireWhileAWallOrANonEnemyIsInTheWay() {
        TankEntity tank = debugTank(faction("a", true, HOME_A), new BlockPos(5, 64, 0));
        put(new RecruitEntity(level), "b", 15.5, 0.5);
        BlockPos wall = new BlockPos(10, 65, 0);
        // A solid block at 10,65,0 stands on the line from the tank at 5.5 to the enemy at 15.5.
        level.solid.add(wall);
        assertEquals(0, shots(tank, 40));

        level.solid.remove(wall);
        // A faction-less body one block behind the enemy is inside the default safe radius of 4.
        LivingEntity villager = put(new LivingEntity(level), null, 16.5, 0.5);
        assertEquals(0, shots(tank, 40));

        villager.m_146870_();
        // With the way clear there is one shot in 40 ticks; the 60 tick cooldown allows no second.
        assertEquals(1, shots(tank, 40));
    }

    @Test
    void stalledAdvanceStartsOnlyAfterTheStallTicksOnAFarTarget() {
        VillageFaction a = faction("a", true, HOME_A);
        TankEntity far = debugTank(a, new BlockPos(0, 64, 50));
        TankEntity close = debugTank(a, new BlockPos(0, 64, -50));
        put(new RecruitEntity(level), "b", 20.5, 50.5);
        put(new RecruitEntity(level), "b", 10.5, -49.5);
        // The targets are 20 and 10 blocks away. After 150 ticks neither tank has moved; after 250
        // the 20 block target has passed the default 200 stall ticks, so that tank advances at 0.6
        // throttle while the other stays at zero.
        tick(150);
        assertEquals(0f, far.throttle);
        tick(100);
        assertEquals(0.6f, far.throttle);
        assertEquals(0f, close.throttle);
    }

    @Test
    void takesTheTankFromTheStockedVillageNearestTheFightsHome() {
        BlockPos near = new BlockPos(60, 64, 80), far = new BlockPos(-300, 64, 0);
        faction("a", true, HOME_A, far, near);
        TankStock.returnHome(level, far);
        TankStock.returnHome(level, near);
        level.gameTime = 19;
        BattleData.ACTIVE.add(new Battle(SITE, "a", HOME_A, null, null));
        tick(1);
        // Measured from HOME_A, near at 60,80 is 50 blocks away and far at -300,0 is about 332, so
        // near gives up its tank.
        assertEquals(near.m_121878_(), tankAt(12.5, 16.5).getPersistentData().m_128454_("VR_TankHome"));
        assertEquals(Map.of(far.m_121878_(), 1), TankStock.PARKED);
    }
}
