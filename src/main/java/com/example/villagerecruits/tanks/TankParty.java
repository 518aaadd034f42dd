package com.example.villagerecruits.tanks;

import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.recruits.entities.RecruitEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Puts a crewed tank down, and takes it away again. */
public final class TankParty {

    /** One tank and its crew, sent for one fight, with the state {@link TankManager} drives it by. */
    public static final class Deployment {
        public final UUID jobId = UUID.randomUUID();
        public String factionId;
        public BlockPos homeCenter, objective;
        public UUID vehicleId, crewId;
        public LivingEntity target;
        /**
         * -1 until a target is engaged.
         */
        public int engagedTargetId = -1;
        public long engagedAt, lastFire;
        public Vec3 advanceFrom;
        public double advanceDist;
        public Path path;
        public long pathAt;
        public BlockPos pathGoal;
        public int pathNode;
    }

    /**
     * Set only on failure and never reset, so it holds the latest failure, even after later
     * successes.
     */
    private static String lastFailure = "none";

    private TankParty() {}

    /** Why the last {@link #deploy} put nothing down. */
    public static String lastFailure() { return lastFailure; }

    /**
     * Puts a tank down at {@code at} with a crew of one aboard. Both are tagged with the job, the
     * tank also with its home village when there is one, so an orphan can be sent home.
     *
     * @return the deployment, or null (leaving nothing behind) when either body can't be put down
     */
    public static Deployment deploy(ServerLevel level, VillageFaction faction, BlockPos home, BlockPos at,
                                    BlockPos objective) {
        Entity tank = TankBridge.spawn(level, at);
        // Nothing is in the world yet, so there is nothing to clean up.
        if (tank == null) { lastFailure = "the level refused the tank"; return null; }
        RecruitEntity crew = new RecruitEntity(level);
        // The crew starts where the tank actually landed.
        crew.m_6034_(tank.m_20185_(), tank.m_20186_(), tank.m_20189_());
        crew.getPersistentData().m_128359_("VillageFactionID", faction.id);
        // The tank is already in the world, so it is discarded and no crewless tank is left
        // behind.
        if (!level.m_7967_(crew)) { discardBody(level, tank); lastFailure = "the level refused the crew"; return null; }

        Deployment d = new Deployment();
        d.factionId = faction.id;
        d.homeCenter = home;
        d.objective = objective;
        d.vehicleId = tank.m_20148_();
        d.crewId = crew.m_20148_();
        // Tagged only once both spawns have succeeded. isTankBody keys on this tag, and an orphan
        // carrying it can still be found after its deployment is gone.
        tank.getPersistentData().m_128359_("VR_TankJob", d.jobId.toString());
        crew.getPersistentData().m_128359_("VR_TankJob", d.jobId.toString());
        // Stored as the centre's long key, which TankStock.returnHomeKey takes as it is. The crew
        // gets no home.
        if (home != null) tank.getPersistentData().m_128356_("VR_TankHome", home.m_121878_());
        // Boarding comes last, after both bodies are in the world.
        crew.m_7998_(tank, true);
        return d;
    }

    /** Removes the deployment's crew and tank from the world. */
    public static void tearDown(ServerLevel level, Deployment d) {
        // A body that is already gone looks up as null, and discardBody skips null.
        if (d.crewId != null) discardBody(level, level.m_8791_(d.crewId));
        if (d.vehicleId != null) discardBody(level, level.m_8791_(d.vehicleId));
    }

    public static void discardBody(ServerLevel level, Entity e) {
        // Lets tearDown run whether one, both or neither body is still there.
        if (e == null) return;
        e.m_8127_();
        e.m_146870_();
    }

    /** A tank, or any body tagged with a tank job (its crew). */
    public static boolean isTankBody(Entity e) {
        // Any entity carrying the job tag counts, not only recruits.
        return TankBridge.isTank(e) || e.getPersistentData().m_128441_("VR_TankJob");
    }
}
