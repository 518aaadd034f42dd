// Stand-in for Minecraft's ServerLevel: a list of entities, solid blocks, game time and saved data.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ServerLevel {
    /** Entities tick within this many blocks (x and z) of a player. */
    private static final int TICKING_RANGE = 128;

    public long gameTime;
    public final Set<BlockPos> solid = new HashSet<>();
    public final RandomSource f_46441_ = new RandomSource();
    private final List<Entity> entities = new ArrayList<>();
    private final DimensionDataStorage storage;

    public ServerLevel(DimensionDataStorage storage) { this.storage = storage; }

    public long m_46467_() { return gameTime; }
    public DimensionDataStorage m_8895_() { return storage; }

    /** Adds the entity; refused when one with its UUID is already here. */
    public boolean m_7967_(Entity e) {
        if (m_8791_(e.m_20148_()) != null) return false;
        return entities.add(e);
    }

    public Entity m_8791_(UUID id) {
        for (Entity e : entities) if (!e.m_213877_() && e.m_20148_().equals(id)) return e;
        return null;
    }

    public List<ServerPlayer> m_6907_() { return m_45976_(ServerPlayer.class, null); }

    /**
     * Ticking here means a player within 128 blocks on x and z; Minecraft decides by whether the
     * position's chunk is entity-ticking.
     */
    public boolean m_143340_(BlockPos p) {
        for (ServerPlayer pl : m_6907_()) {
            if (Math.abs(pl.m_20185_() - p.m_123341_()) <= TICKING_RANGE
                && Math.abs(pl.m_20189_() - p.m_123343_()) <= TICKING_RANGE) return true;
        }
        return false;
    }

    /** Live entities of the class whose boxes overlap {@code box} (every one when it is null). */
    public <T extends Entity> List<T> m_6443_(Class<T> cls, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            // A null box matches every entity in this stub; Minecraft needs a box.
            if (e.m_213877_() || !cls.isInstance(e) || (box != null && !e.m_20191_().m_82381_(box))) continue;
            T t = cls.cast(e);
            if (filter.test(t)) out.add(t);
        }
        return out;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> cls, AABB box) { return m_6443_(cls, box, e -> true); }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        return m_6443_(Entity.class, box, e -> e != except && filter.test(e));
    }

    /** Steps along the ray a tenth of a block at a time; BLOCK at the first solid position. */
    public HitResult m_45547_(ClipContext ctx) {
        Vec3 a = ctx.m_45702_(), b = ctx.m_45693_();
        int steps = (int) Math.ceil(a.m_82554_(b) * 10);
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            BlockPos p = new BlockPos((int) Math.floor(a.f_82479_ + (b.f_82479_ - a.f_82479_) * t),
                (int) Math.floor(a.f_82480_ + (b.f_82480_ - a.f_82480_) * t),
                (int) Math.floor(a.f_82481_ + (b.f_82481_ - a.f_82481_) * t));
            if (solid.contains(p)) return new HitResult(HitResult.Type.BLOCK);
        }
        return new HitResult(HitResult.Type.MISS);
    }
}
