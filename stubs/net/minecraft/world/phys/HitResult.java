// Stand-in for Minecraft's HitResult: what a ray trace hit.
package net.minecraft.world.phys;

public class HitResult {
    public enum Type { MISS, BLOCK }

    private final Type type;

    public HitResult(Type type) { this.type = type; }

    public Type m_6662_() { return type; }
}
