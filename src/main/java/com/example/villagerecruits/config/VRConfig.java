/*
 * Builds the mod's common config spec in a static block. A Common instance defines every entry on
 * one shared builder, in a garrison section and a tanks section, and the finished spec is exposed
 * beside the Common that holds the value handles. Callers such as VillageUnderAttack read a
 * setting through its handle's get() at the point of use.
 */
package com.example.villagerecruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

/** The mod's common config, built once when the class loads. */
public final class VRConfig {

    public static final Common COMMON;
    public static final ForgeConfigSpec SPEC;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // Common must be constructed before build(), because its constructor is what defines the
        // entries; a spec built first would hold none of them.
        COMMON = new Common(builder);
        SPEC = builder.build();
    }

    private VRConfig() {}

    /**
     * Holds one handle per setting. The handles are set once here and then read through get(), or
     * changed through set() as the tests do.
     */
    public static final class Common {
        public final ForgeConfigSpec.DoubleValue GARRISON_DEFENSE_RADIUS;
        public final ForgeConfigSpec.BooleanValue TANKS_ENABLED;
        public final ForgeConfigSpec.IntValue TANK_PER_BATTLE;
        public final ForgeConfigSpec.IntValue TANK_PER_SIEGE;
        public final ForgeConfigSpec.DoubleValue TANK_DEPLOY_DISTANCE;
        public final ForgeConfigSpec.DoubleValue TANK_ENGAGE_RANGE;
        public final ForgeConfigSpec.IntValue TANK_FIRE_COOLDOWN;
        public final ForgeConfigSpec.DoubleValue TANK_BLAST_SAFE_RADIUS;
        public final ForgeConfigSpec.BooleanValue TANK_REQUIRE_LINE_OF_SIGHT;
        public final ForgeConfigSpec.BooleanValue TANK_PATHFIND;
        public final ForgeConfigSpec.IntValue TANK_STALL_TICKS;
        public final ForgeConfigSpec.DoubleValue TANK_STALL_ADVANCE_MIN;
        public final ForgeConfigSpec.DoubleValue TANK_STALL_ADVANCE_MAX;

        Common(ForgeConfigSpec.Builder b) {
            // push and pop bracket each section, so these keys sit under garrison and the tank
            // keys under tanks; each push needs its pop before the next section starts.
            b.push("garrison");
            GARRISON_DEFENSE_RADIUS = b.comment("Blocks around a village centre in which an attacker means a siege.")
                .defineInRange("defenseRadius", 48.0, 1.0, 256.0);
            b.pop();

            b.push("tanks");
            TANKS_ENABLED = b.comment("Whether Battle Tanks are built, sent and driven at all.")
                .define("enabled", true);
            TANK_PER_BATTLE = b.comment("Tanks each side may field in one field battle.")
                .defineInRange("perBattle", 1, 0, 16);
            TANK_PER_SIEGE = b.comment("Tanks each side may field in one siege.")
                .defineInRange("perSiege", 1, 0, 16);
            TANK_DEPLOY_DISTANCE = b.comment("Blocks from the site toward home where a tank arrives; then 1.75x and 2.5x.")
                .defineInRange("deployDistance", 20.0, 0.0, 128.0);
            TANK_ENGAGE_RANGE = b.comment("Horizontal blocks within which a tank looks for enemies.")
                .defineInRange("engageRange", 48.0, 1.0, 256.0);
            // With the default 60, one tank fires twice in 120 ticks in the engagement test.
            TANK_FIRE_COOLDOWN = b.comment("Ticks between two shots of one tank.")
                .defineInRange("fireCooldown", 60, 0, 12000);
            // The default 4 is what stops a tank from firing at an enemy with a faction-less body
            // one block from it.
            TANK_BLAST_SAFE_RADIUS = b.comment("Blocks around the target kept free of non-enemies; 0 turns the check off.")
                .defineInRange("blastSafeRadius", 4.0, 0.0, 32.0);
            TANK_REQUIRE_LINE_OF_SIGHT = b.comment("Whether a tank fires only along a line that no block stops.")
                .define("requireLineOfSight", true);
            TANK_PATHFIND = b.comment("Whether a tank follows a planned path instead of a straight line.")
                .define("pathfind", true);
            TANK_STALL_TICKS = b.comment("Ticks on one far target before a tank advances; 0 turns advances off.")
                .defineInRange("stallTicks", 200, 0, 12000);
            TANK_STALL_ADVANCE_MIN = b.comment("Shortest advance of a stalled tank, in blocks.")
                .defineInRange("stallAdvanceMin", 4.0, 0.0, 64.0);
            TANK_STALL_ADVANCE_MAX = b.comment("Longest advance of a stalled tank, in blocks.")
                .defineInRange("stallAdvanceMax", 10.0, 0.0, 64.0);
            b.pop();
        }
    }
}
