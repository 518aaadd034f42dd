package com.example.villagerecruits.tanks;

import com.example.villagerecruits.battles.Battle;
import com.example.villagerecruits.battles.BattleData;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.TankSaveData;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageUnderAttack;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.Technology;
import com.mojang.logging.LogUtils;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Controller for Battle Tanks. It decides WHERE tanks are needed (field battles and sieges),
 * dispatches one when it can, and drives each deployment while that fight lasts — then
 * calls it home. Every mechanic-specific call goes through {@link TankBridge}.
 *
 * <p>A field battle brings tanks for each side. A siege brings tanks for the defender and,
 * when one can be identified, for the besieger.
 *
 * <p>The control loop runs every tick; the expensive questions ("is the fight still on?",
 * "find a new target") only run on bookkeeping ticks, about once a second.
 *
 * <p>Disabled config, a missing bridge, missing tech or any refusal means "send nothing".
 */
public final class TankManager {

    /** Ticks between two control passes over every deployment. */
    public static final int INTERVAL_TICKS = 1;

    /** Ticks between two resupplies of each deployed vehicle. */
    private static final int RESUPPLY_INTERVAL_TICKS = 10;

    /** Ticks between two bookkeeping passes: building, battle and siege checks, target search. */
    private static final int BOOKKEEPING_INTERVAL_TICKS = 20;

    private static int lastSiegesSeen, lastCentresAwake;

    private TankManager() {}

    // ───────────────────────── deployments ─────────────────────────

    /** Key prefix for field-battle deployments. */
    private static final String FIELD_KEY = "battle:";

    /**
     * Deployments keyed by the fight that earned them —
     * {@code battle:<battleUuid>} / {@code siege:<besieged-centre-key>} / {@code debug:<job>}.
     */
    private static final Map<String, List<TankParty.Deployment>> ACTIVE = new HashMap<>();

    /** Ticks between two build passes. */
    private static final int BUILD_INTERVAL_TICKS = 1200;

    private static final String SIEGE_KEY = "siege:";

    /** Key prefix for deployments sent by {@link #debugDeploy}; these are never recalled by the poll. */
    private static final String DEBUG_KEY = "debug:";

    /** Radius around each player searched by {@link #clearAll} for stray tank bodies. */
    private static final double SWEEP_RADIUS = 256.0;

    public static void reset() { ACTIVE.clear(); }

    // ───────────────────────── the heartbeat ─────────────────────────

    /** Called every tick. Bookkeeping runs once every {@link #BOOKKEEPING_INTERVAL_TICKS}. */
    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.TANKS_ENABLED.get()) return;
        if (!TankBridge.available()) return;

        // Make sure the saved tank data is loaded before anything reads it.
        TankSaveData.get(level);

        // With INTERVAL_TICKS of 1 this is true only when the game time is a multiple of 20, so
        // bookkeeping runs once every 20 ticks.
        boolean bookkeeping = level.m_46467_() % BOOKKEEPING_INTERVAL_TICKS < INTERVAL_TICKS;
        if (bookkeeping) {
            buildPass(level);
            for (Battle b : BattleData.ACTIVE) {
                if (b == null || b.site == null) continue;
                String key = FIELD_KEY + b.id;
                ensure(level, key, b.attackerFactionId, b.attackerCenter, b.site);
                ensure(level, key, b.defenderFactionId, b.defenderCenter, b.site);
            }
            siegePass(level);
        }

        // Every deployment is driven each tick; finished fights are only checked on bookkeeping ticks.
        Iterator<Map.Entry<String, List<TankParty.Deployment>>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<TankParty.Deployment>> e = it.next();

            // The stillFighting check runs only on bookkeeping ticks, so a finished fight keeps
            // being driven for up to 19 more ticks before its tanks are recalled.
            if (bookkeeping && !stillFighting(level, e.getKey(), e.getValue())) {
                for (TankParty.Deployment d : e.getValue()) recall(level, d);
                // The entry is removed through the iterator because ensure and debugDeploy add
                // entries to ACTIVE, and removing any other way would break this loop over the
                // map.
                it.remove();
                continue;
            }

            for (TankParty.Deployment d : e.getValue()) drive(level, d, bookkeeping);
        }
    }

    // ───────────────────────── triggers ─────────────────────────

    /**
     * Every {@link #BUILD_INTERVAL_TICKS}, lets each faction with Battle Tanks build at most one
     * tank, at the first of its centres that accepts.
     */
    private static void buildPass(ServerLevel level) {
        // buildPass is only reached on bookkeeping ticks, which are multiples of 20. 1200 is
        // itself a multiple of 20, so this test still passes once every 1200 ticks.
        if (level.m_46467_() % BUILD_INTERVAL_TICKS != 0) return;
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            if (faction == null || faction.id == null) continue;
            if (!TechAccess.isActive(faction, Technology.BATTLE_TANKS)) continue;
            for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(faction)) {
                // The break stops at the first centre whose build succeeds, so a faction gets at
                // most one tank per build pass.
                if (center != null && TankStock.build(level, faction, center)) break;
            }
        }
    }

    /** Find every entity-ticking village centre under attack and send tanks for both sides. */
    private static void siegePass(ServerLevel level) {
        // Counts of awake centres and sieges found, reported by diagnose().
        int seen = 0, awake = 0;
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            if (faction == null || faction.id == null) continue;
            for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(faction)) {
                if (center == null || !level.m_143340_(center)) continue;
                awake++;
                if (!VillageUnderAttack.isUnderAttack(level, faction.id, center)) continue;
                seen++;
                // These are set inside the loop as well as after it, so diagnose reports the
                // counts up to the last siege found even while the pass is still running.
                lastSiegesSeen = seen;
                lastCentresAwake = awake;

                // A siege key comes from the defender's centre, so the defender's tanks and the
                // besieger's tanks for that centre share one list. The per-faction cap in ensure
                // counts each side separately.
                String key = SIEGE_KEY + VillageFaction.centerKey(center);
                ensure(level, key, faction.id, center, center); // the defender's tank
                String besieger = besiegerOf(level, faction.id, center);
                if (besieger == null) continue;
                VillageFaction att = VillageFactionManager.getFaction(besieger);
                if (att == null) continue;
                // The attacker's village the tank comes from — the nearest one to the siege site.
                BlockPos home = nearestCenterOf(att, center);
                if (home == null) continue;
                // The besieger's tank has the besieged centre as its site and arrives on the side
                // of its own nearest village.
                ensure(level, key, besieger, home, center);
            }
        }
        // awake counts every entity-ticking centre, not only those under attack.
        lastSiegesSeen = seen; lastCentresAwake = awake;
    }

    /** The first faction other than the defender with a live attacker near the centre, or null. */
    private static String besiegerOf(ServerLevel level, String defenderId, BlockPos center) {
        double range = VRConfig.COMMON.GARRISON_DEFENSE_RADIUS.get();
        AABB box = new AABB(center).m_82400_(range);
        // Only living recruits tagged VR_Attacker count. The first one whose faction differs from
        // the defender's decides the besieger, so with several attacking factions the choice
        // depends on the order of the entity search.
        for (AbstractRecruitEntity r : level.m_6443_(AbstractRecruitEntity.class, box,
                e -> e.m_6084_() && e.getPersistentData().m_128471_("VR_Attacker"))) {
            String fid = r.getPersistentData().m_128461_("VillageFactionID");
            if (fid != null && !fid.isEmpty() && !fid.equals(defenderId)) return fid;
        }
        return null;
    }

    /** The attacking faction's village centre nearest to the site it is besieging. */
    private static BlockPos nearestCenterOf(VillageFaction faction, BlockPos to) {
        BlockPos best = null; double bestD = Double.MAX_VALUE;
        for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(faction)) {
            if (c == null) continue;
            // Squared distance is enough here because it is only compared, never used as a length.
            double d = c.m_123331_(to);
            if (d < bestD) { bestD = d; best = c; }
        }
        return best;
    }

    // ───────────────────────── bookkeeping ─────────────────────────

    /**
     * A siege counts as ongoing while any objective is outside entity-ticking range or still
     * has live attackers within the garrison defence radius.
     */
    private static boolean siegeStillOn(ServerLevel level, List<TankParty.Deployment> list) {
        for (TankParty.Deployment d : list) {
            if (d.objective == null) continue;
            // An objective outside entity-ticking range cannot be checked for attackers, so it
            // keeps the siege on rather than ending it.
            if (!level.m_143340_(d.objective)) return true;
            double range = VRConfig.COMMON.GARRISON_DEFENSE_RADIUS.get();
            AABB box = new AABB(d.objective).m_82400_(range);
            if (!level.m_6443_(AbstractRecruitEntity.class, box,
                    e -> e.m_6084_() && e.getPersistentData().m_128471_("VR_Attacker")).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Is the fight for which this party was sent still on? Debug deployments always are,
     * sieges while attackers remain, field battles while the battle is still active.
     */
    private static boolean stillFighting(ServerLevel level, String key, List<TankParty.Deployment> list) {
        // A debug deployment belongs to no fight; it is only stood down by clearAll.
        if (key.startsWith(DEBUG_KEY)) return true;
        if (key.startsWith(SIEGE_KEY)) return siegeStillOn(level, list);

        if (key.startsWith(FIELD_KEY)) {
            // The rest of the key is the battle id as text, so it is compared with
            // b.id.toString().
            String id = key.substring(FIELD_KEY.length());
            for (Battle b : BattleData.ACTIVE) {
                if (b != null && b.id.toString().equals(id)) return true;
            }
            return false;
        }
        return false;
    }

    // ───────────────────────── deploy ─────────────────────────

    /** Why the last {@link #ensure} sent nothing, or where it last deployed. */
    private static String lastRefusal = "none yet";

    /** The last reason a fight earned no tank, or what it earned one for. */
    public static String lastRefusal() { return lastRefusal; }

    /**
     * The last refusal reason logged per faction, so each distinct reason is logged only once
     * until it changes.
     */
    private static final Map<String, String> LOGGED_REFUSALS = new HashMap<>();

    /** Below this distance to the target a stalled crew never starts an advance. */
    private static final double PUSH_MIN_DISTANCE = 16.0;

    private static boolean refuse(String factionId, String why) {
        String msg = factionId + ": " + why;
        // Same reason as before for this side: remember it but do not log it again.
        if (why.equals(LOGGED_REFUSALS.put(factionId, why))) { lastRefusal = msg; return false; }
        LogUtils.getLogger().info("[VillageRecruits][Tanks] no deploy - {}", msg);
        lastRefusal = msg;
        return false;
    }

    /**
     * The home centre decides which side the tank arrives from and which village's stock it is
     * taken from. A null faction or site returns without recording a refusal.
     */
    private static void ensure(ServerLevel level, String key, String factionId, BlockPos homeCenter, BlockPos site) {
        if (factionId == null || site == null) return;
        if (homeCenter == null) { refuse(factionId, "no home village recorded for this fight"); return; }

        // Count this faction's tanks already in this fight and stop at the configured cap.
        List<TankParty.Deployment> list = ACTIVE.computeIfAbsent(key, k -> new ArrayList<>());
        int mine = 0;
        for (TankParty.Deployment d : list) if (factionId.equals(d.factionId)) mine++;
        // Reaching the cap is not counted as a refusal, so lastRefusal and the log stay unchanged.
        if (mine >= (key.startsWith(SIEGE_KEY) ? VRConfig.COMMON.TANK_PER_SIEGE.get()
                                               : VRConfig.COMMON.TANK_PER_BATTLE.get())) return;

        VillageFaction faction = VillageFactionManager.getFaction(factionId);
        if (faction == null) { refuse(factionId, "no such faction record"); return; }
        if (!TechAccess.isActive(faction, Technology.BATTLE_TANKS)) { refuse(factionId, "Battle Tanks not researched"); return; }

        // The tank arrives some distance from the site, on the side of its home village.
        double base = VRConfig.COMMON.TANK_DEPLOY_DISTANCE.get();
        // Only the arrival point at the base distance is checked for ticking before a stock tank
        // is taken. The standoff retries below are checked one by one.
        BlockPos arrival = arrivalPoint(site, homeCenter, base);
        if (!level.m_143340_(arrival)) {
            refuse(factionId, "arrival point " + arrival.m_123341_() + "," + arrival.m_123343_()
                + " is not entity-ticking (deployDistance " + (int) base + " behind the site)");
            return;
        }
        // From here on a tank has been taken from stock, so every failure path must return it.
        BlockPos from = TankStock.takeFrom(level, faction, homeCenter);
        if (from == null) {
            refuse(factionId, "no tank parked at any of its villages (nearest to the fight is "
                + homeCenter.m_123341_() + "," + homeCenter.m_123343_() + ")");
            return;
        }
        // Try each standoff distance in turn until one deployment succeeds.
        TankParty.Deployment d = null;
        BlockPos at = arrival;
        for (double mult : STANDOFF_RETRIES) {
            at = arrivalPoint(site, homeCenter, base * mult);
            // The loop starts with mult 1.0, so the base arrival point is tried again. With a base
            // of 20 the distances tried are 20, 35 and 50 blocks.
            if (level.m_143340_(at) && (d = TankParty.deploy(level, faction, from, at, site)) != null) break;
        }
        if (d == null) {
            // A tank that was never put down goes back to stock.
            TankStock.returnHome(level, from);
            refuse(factionId, "could not put it down anywhere from " + (int) base + " to "
                + (int) (base * STANDOFF_RETRIES[STANDOFF_RETRIES.length - 1]) + " blocks behind the site"
                + " (last tried " + at.m_123341_() + "," + at.m_123343_() + ") - " + TankParty.lastFailure());
            return;
        }
        // A success also replaces lastRefusal, so this field reports the last outcome either way.
        lastRefusal = "none - " + factionId + " deployed at " + at.m_123341_() + "," + at.m_123343_();
        list.add(d);
    }

    /**
     * The arrival tile: {@code back} blocks from the site toward its home village. No home,
     * a non-positive distance or a home on the site itself leaves it AT the site.
     */
    private static BlockPos arrivalPoint(BlockPos site, BlockPos homeCenter, double back) {
        if (homeCenter == null || back <= 0) return site;
        double dx = homeCenter.m_123341_() - site.m_123341_();
        double dz = homeCenter.m_123343_() - site.m_123343_();
        // Only horizontal distance is used, and the arrival keeps the site's Y. Example: site at
        // 0,0 and home at 30,40 give len 50, so back 20 gives arrival 12,16.
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0) return site; // the village IS the site
        return new BlockPos(
            (int) Math.round(site.m_123341_() + dx / len * back),
            site.m_123342_(),
            (int) Math.round(site.m_123343_() + dz / len * back));
    }

    private static void recall(ServerLevel level, TankParty.Deployment d) {
        // Only a tank whose vehicle still exists goes back to its home stock.
        boolean alive = d.vehicleId != null && level.m_8791_(d.vehicleId) != null;
        TankParty.tearDown(level, d);
        // The tank goes back to the home centre stored on the deployment, the village its stock
        // was taken from.
        if (alive) TankStock.returnHome(level, d.homeCenter);
    }

    // ───────────────────────── drive ─────────────────────────

    /**
     * One control pass for one deployment: keeps the crew mounted, resupplies the vehicle,
     * and either engages the current target or drives to the objective. {@code heavy} is true
     * on bookkeeping ticks, when the target is re-acquired.
     */
    private static void drive(ServerLevel level, TankParty.Deployment d, boolean heavy) {
        Entity vehicle = d.vehicleId == null ? null : level.m_8791_(d.vehicleId);
        Entity crewEntity = d.crewId == null ? null : level.m_8791_(d.crewId);
        // If the vehicle or crew is missing or unloaded, this pass does nothing. The deployment
        // stays tracked until its fight ends.
        if (!(vehicle != null && crewEntity instanceof AbstractRecruitEntity crew)) return;

        // Keep the crew in the vehicle.
        if (!crew.m_20159_()) crew.m_7998_(vehicle, true);
        // This runs every tick for every driven vehicle.
        TankRamGuard.note(vehicle, level.m_46467_());

        if (level.m_46467_() % RESUPPLY_INTERVAL_TICKS == 0) TankBridge.resupply(vehicle);

        if (heavy) d.target = nearestEnemy(level, vehicle, crew);
        // Between bookkeeping ticks the cached target is reused as long as it is alive. A dead
        // target makes the tank drive toward the objective until the next search.
        LivingEntity target = (d.target != null && d.target.m_6084_()) ? d.target : null;

        double range = VRConfig.COMMON.TANK_ENGAGE_RANGE.get();
        if (target != null) {
            double dist = Math.sqrt(vehicle.m_20280_(target));
            // A crew held on one target for too long advances a random distance.
            boolean pushing = stalledPush(level, d, target, dist);

            // Beyond 60% of engage range the vehicle navigates toward the target; closer in
            // it simply turns to face it.
            float yaw = dist > range * 0.6
                ? headingTo(level, d, vehicle, target.m_20183_())
                : yawTo(vehicle, target.m_20185_(), target.m_20189_());

            boolean shot = hasShot(level, vehicle, target);
            // Hold still only with a clear shot inside 60% of range and no advance under way.
            float forward = (pushing || !shot || dist > range * 0.6) ? 0.6f : 0f;
            TankBridge.steer(vehicle, crew, forward, yaw);

            // Fire when the line is clear, the cooldown has passed and no friendly is in the blast.
            long now = level.m_46467_();
            if (shot && now - d.lastFire >= VRConfig.COMMON.TANK_FIRE_COOLDOWN.get()
                    && !friendlyInBlast(level, vehicle, crew, target)
                    && TankBridge.fire(level, vehicle, target)) {
                d.lastFire = now;
            }
            return;
        }

        // Losing the target resets the stall timer and any advance, so the next target starts
        // fresh.
        d.engagedTargetId = -1;
        d.advanceFrom = null;
        // No target: drive to the objective until within 8 blocks (horizontally), then stop.
        if (d.objective != null && vehicle.m_20275_(
                d.objective.m_123341_() + 0.5, vehicle.m_20186_(), d.objective.m_123343_() + 0.5) > 8 * 8) {
            TankBridge.steer(vehicle, crew, 1.0f, headingTo(level, d, vehicle, d.objective));
        } else {
            // Arrived: drop the finished path and hold the current heading.
            d.path = null;
            TankBridge.steer(vehicle, crew, 0f, vehicle.m_146908_());
        }
    }

    /**
     * Has this crew been engaged with the same target long enough that it should advance by a
     * random amount instead of staying in place? A new target resets the timer.
     *
     * @return {@code true} while that advance is under way; the caller keeps driving forward.
     */
    private static boolean stalledPush(ServerLevel level, TankParty.Deployment d, LivingEntity target, double dist) {
        int stall = VRConfig.COMMON.TANK_STALL_TICKS.get();
        // A stall setting of zero or less turns advances off.
        if (stall <= 0) { d.advanceFrom = null; return false; }

        long now = level.m_46467_();
        if (target.m_19879_() != d.engagedTargetId) {
            d.engagedTargetId = target.m_19879_();
            d.engagedAt = now;
            d.advanceFrom = null;
        }
        if (d.advanceFrom == null) {
            // Close targets never start an advance.
            if (dist < PUSH_MIN_DISTANCE || now - d.engagedAt < stall) return false;
            // Start an advance of a random length between the configured minimum and maximum.
            double min = VRConfig.COMMON.TANK_STALL_ADVANCE_MIN.get();
            // max is raised to at least min, so a configured max below min gives an advance of
            // exactly min.
            double max = Math.max(min, VRConfig.COMMON.TANK_STALL_ADVANCE_MAX.get());
            d.advanceFrom = level.m_8791_(d.vehicleId) == null ? null : level.m_8791_(d.vehicleId).m_20182_();
            d.advanceDist = min + level.f_46441_.m_188500_() * (max - min);
            d.engagedAt = now;
            // If the vehicle is missing, no advance starts, but engagedAt is still reset.
            return d.advanceFrom != null;
        }
        // The advance lasts until the vehicle has covered its distance.
        Entity vehicle = level.m_8791_(d.vehicleId);
        // Distance is measured in 3D from the point where the advance started.
        if (vehicle != null && vehicle.m_20182_().m_82554_(d.advanceFrom) < d.advanceDist) return true;
        d.advanceFrom = null;
        return false;
    }

    /**
     * Would a shot now hit someone who is not an enemy of the crew? Checks living entities
     * within {@link VRConfig.Common#TANK_BLAST_SAFE_RADIUS} of the target, skipping the target, the
     * vehicle, the crew, tank bodies and creative or spectator players. A radius of 0 or less
     * disables the check.
     */
    private static boolean friendlyInBlast(ServerLevel level, Entity vehicle, AbstractRecruitEntity crew, LivingEntity target) {
        double r = VRConfig.COMMON.TANK_BLAST_SAFE_RADIUS.get();
        if (r <= 0) return false;

        // The box is built around the target's block position, so the radius is measured from the
        // block corner, not from the target's exact position.
        AABB box = new AABB(target.m_20183_()).m_82400_(r);
        for (LivingEntity e : level.m_45976_(LivingEntity.class, box)) {
            if (e == target || e == vehicle || e == crew) continue;
            if (!e.m_6084_() || TankParty.isTankBody(e)) continue;
            if (e instanceof ServerPlayer p && (p.m_7500_() || p.m_5833_())) continue;
            // Anything the crew would not target counts as a friendly in the blast.
            if (FactionTargeting.isEnemy(crew, e)) continue;
            return true;
        }
        return false;
    }

    /** Multipliers of the deploy distance tried in turn when putting a tank down. */
    private static final double[] STANDOFF_RETRIES = { 1.0, 1.75, 2.5 };

    /**
     * Ticks after which a path is planned again, and how close a path node must be before it
     * is treated as passed.
     */
    private static final int PATH_REFRESH_TICKS = 40;
    private static final double NODE_REACHED = 2.5;

    /**
     * The heading to hold toward {@code goal}. A vehicle that is a {@link Mob} plans a path
     * with its own navigation and steers at the next node; otherwise, with pathfinding turned
     * off, or when no path is found, it gets the straight-line heading.
     */
    private static float headingTo(ServerLevel level, TankParty.Deployment d, Entity vehicle, BlockPos goal) {
        float direct = yawTo(vehicle, goal.m_123341_() + 0.5, goal.m_123343_() + 0.5);
        if (!VRConfig.COMMON.TANK_PATHFIND.get()) return direct;

        if (vehicle instanceof Mob mob) {
            long now = level.m_46467_();
            // A path is planned again after 40 ticks, or when the goal changes even by one block.
            boolean stale = d.path == null || now - d.pathAt > PATH_REFRESH_TICKS
                || d.pathGoal == null || !d.pathGoal.equals(goal);
            if (stale) {
                // A failure in the mob's own navigation must not stop the control loop, so any
                // Throwable just leads to the straight-line heading.
                try {
                    d.path = mob.m_21573_().m_7864_(goal, 0);
                } catch (Throwable t) {
                    d.path = null; // fall back to the straight line
                }
                d.pathNode = 0;
                d.pathAt = now;
                // The goal is stored as an immutable copy so later changes to a mutable position
                // cannot make the equality test above pass falsely.
                d.pathGoal = goal.m_7949_();
            }
            if (d.path == null) return direct;

            // Skip nodes already within reach and steer at the first one still ahead.
            while (d.pathNode < d.path.m_77398_()) {
                BlockPos n = d.path.m_77396_(d.pathNode);
                double dx = n.m_123341_() + 0.5 - vehicle.m_20185_();
                double dz = n.m_123343_() + 0.5 - vehicle.m_20189_();
                if (dx * dx + dz * dz > NODE_REACHED * NODE_REACHED) {
                    return yawTo(vehicle, n.m_123341_() + 0.5, n.m_123343_() + 0.5);
                }
                d.pathNode++;
            }
            d.path = null; // finished; plan the next one from where we are
            return direct;
        }
        return direct;
    }

    private static float yawTo(Entity from, double x, double z) {
        double dx = x - from.m_20185_();
        double dz = z - from.m_20189_();
        // The result is the yaw for which atan2 plus a 90-degree offset gives the facing
        // direction. For example, a target straight down +Z gives 90 - 90 = 0.
        return (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
    }

    /**
     * The nearest living enemy of the crew within engage range that the vehicle has a clear
     * shot at, or null. Candidates are tried nearest first, so a covered enemy falls through
     * to the next one.
     */
    private static LivingEntity nearestEnemy(ServerLevel level, Entity vehicle, AbstractRecruitEntity crew) {
        double range = VRConfig.COMMON.TANK_ENGAGE_RANGE.get();
        // Vertical reach is fixed at 24 blocks; horizontal reach is the engage range.
        AABB box = vehicle.m_20191_().m_82377_(range, 24.0, range);

        List<LivingEntity> hits = level.m_45976_(LivingEntity.class, box);
        List<LivingEntity> enemies = new ArrayList<>();
        for (LivingEntity e : hits) {
            if (e == vehicle || !e.m_6084_() || TankParty.isTankBody(e)) continue;
            if (FactionTargeting.isEnemy(crew, e)) enemies.add(e);
        }
        // Sorting by squared distance lets the nearest target that can actually be hit win. Each
        // candidate costs one ray trace until one passes.
        enemies.sort(Comparator.comparingDouble(vehicle::m_20280_));
        for (LivingEntity e : enemies) {
            if (hasShot(level, vehicle, e)) return e;
        }
        return null;
    }

    /**
     * Does the straight line from the vehicle's eye height to the target's reach it without
     * hitting a block? Entities are ignored. Always true when line of sight is not required.
     */
    private static boolean hasShot(ServerLevel level, Entity vehicle, LivingEntity target) {
        if (!VRConfig.COMMON.TANK_REQUIRE_LINE_OF_SIGHT.get()) return true;
        // Both ends are at eye height, so the ray can miss a low wall that would stop a shot aimed
        // at the target's feet.
        Vec3 from = new Vec3(vehicle.m_20185_(), vehicle.m_20188_(), vehicle.m_20189_());
        Vec3 to = new Vec3(target.m_20185_(), target.m_20188_(), target.m_20189_());
        return level.m_45547_(new ClipContext(from, to,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, vehicle)).m_6662_() == HitResult.Type.MISS;
    }

    // ───────────────────────── debug dispatch ─────────────────────────

    /**
     * Deploys one tank of {@code faction} at {@code dest} with {@code dest} as its objective,
     * tracked under a debug key and driven like any other deployment.
     *
     * @return false (and changes nothing) when an argument is null, the bridge is absent or
     *     the deployment failed.
     */
    public static boolean debugDeploy(ServerLevel level, VillageFaction faction, BlockPos dest) {
        if (level == null || faction == null || dest == null || !TankBridge.available()) return false;
        // No stock is taken and the home is null, so a debug tank is never returned to any
        // village.
        TankParty.Deployment d = TankParty.deploy(level, faction, null, dest, dest);
        if (d == null) return false;
        ACTIVE.computeIfAbsent(DEBUG_KEY + d.jobId, k -> new ArrayList<>()).add(d);
        return true;
    }

    /**
     * Stands down every tracked deployment, returning still-living tanks to their home stock,
     * then clears stray tank bodies near players.
     *
     * @return the number of tanks stood down
     */
    public static int clearAll(ServerLevel level) {
        int n = 0;
        for (List<TankParty.Deployment> list : ACTIVE.values()) {
            for (TankParty.Deployment d : list) {
                // Only a tank whose vehicle still exists goes back to its home stock.
                boolean alive = d.vehicleId != null && level.m_8791_(d.vehicleId) != null;
                TankParty.tearDown(level, d);
                // A null home check is needed here because debug deployments have no home, unlike
                // recall, which passes the home without checking.
                if (alive && d.homeCenter != null) TankStock.returnHome(level, d.homeCenter);
                n++;
            }
        }
        ACTIVE.clear();
        // ACTIVE is cleared before sweeping, so every tagged body still in the world counts as an
        // orphan and is cleared too.
        return n + sweepStrays(level);
    }

    /** Scan each player's neighbourhood (deduped) for orphaned tank bodies and clear them. */
    private static int sweepStrays(ServerLevel level) {
        int n = 0;
        // Players' search boxes can overlap, so the set keeps one body from being counted or
        // healed twice.
        Set<Entity> seen = new HashSet<>();
        for (ServerPlayer p : level.m_6907_()) {
            AABB box = p.m_20191_().m_82400_(SWEEP_RADIUS);
            for (Entity e : level.m_6249_(null, box, TankParty::isTankBody)) {
                if (!seen.add(e) || !isOrphan(e)) continue;
                healOrphan(level, e);
                n++;
            }
        }
        return n;
    }

    // ───────────────────────── recovery ─────────────────────────

    /**
     * Is this a tank body carrying a job tag that no tracked deployment owns? Bodies without
     * a job tag, or already removed, are not orphans.
     */
    public static boolean isOrphan(Entity e) {
        if (!TankParty.isTankBody(e)) return false;
        if (e.m_213877_()) return false; // already removed
        String job = e.getPersistentData().m_128461_("VR_TankJob");
        if (job == null || job.isEmpty()) return false;
        for (List<TankParty.Deployment> list : ACTIVE.values()) {
            for (TankParty.Deployment d : list) {
                // An orphan is only known by its job tag. A body whose deployment was lost, for
                // example after a restart, no longer matches any entry.
                if (d.jobId.toString().equals(job)) return false;
            }
        }
        return true;
    }

    /**
     * Removes an orphaned tank body. A tank that records its home village is returned to that
     * village's stock first.
     */
    public static void healOrphan(ServerLevel level, Entity e) {
        if (level == null || e == null) return;
        // The home is stored as a long key and returned through returnHomeKey, since orphans have
        // no deployment record.
        if (TankBridge.isTank(e) && e.getPersistentData().m_128441_("VR_TankHome")) {
            TankStock.returnHomeKey(level, e.getPersistentData().m_128454_("VR_TankHome"));
            LogUtils.getLogger().info("[VillageRecruits][Tanks] orphaned tank returned to its village - its fight ended with the session that started it");
        }
        TankParty.discardBody(level, e);
    }

    // ───────────────────────── telemetry ─────────────────────────

    /** One status line: bridge state, deployments, parked villages, battles and sieges. */
    public static String diagnose() {
        int deployments = 0;
        for (List<TankParty.Deployment> l : ACTIVE.values()) deployments += l.size();
        return "tanks: " + TankBridge.describe()
            + " | deployed=" + deployments
            + " | parked villages=" + TankStock.PARKED.size()
            + " | battles=" + BattleData.ACTIVE.size()
            + " sieges=" + lastSiegesSeen + "/" + lastCentresAwake + " awake centres";
    }
}
