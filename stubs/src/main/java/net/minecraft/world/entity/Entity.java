/* Stand-in for Minecraft (not the real game): only what the mod and the stand-in host call. */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    protected Level level;
    private double x, y, z;
    public double xo, yo, zo;
    private float yRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private boolean underWater;
    protected float width = 0.6f, height = 1.8f;

    public Entity(Level level) { this.level = level; }

    public Level level() { return level; }
    /**
     * Uses the Java class name, not the entity type's translated name as the game does.
     */
    public Component getName() { return Component.literal(getClass().getSimpleName()); }

    public Vec3 position() { return new Vec3(x, y, z); }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public float getYRot() { return yRot; }
    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }

    public AABB getBoundingBox() { return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2); }
    public float distanceTo(Entity other) { return (float) position().distanceTo(other.position()); }

    public Entity getVehicle() { return vehicle; }
    public List<Entity> getPassengers() { return passengers; }

    /**
     * Always succeeds here, with none of the game's checks that can make startRiding return false.
     */
    public boolean startRiding(Entity target) {
        stopRiding();
        vehicle = target;
        target.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
    }

    public boolean isUnderWater() { return underWater; }
    /** 宿主替身用：设置是否在水中。 */
    public void setUnderWater(boolean underWater) { this.underWater = underWater; }

    /** 每 tick：记下上一位置，按速度移动，乘客随载具移动。 */
    public void tick() {
        xo = x; yo = y; zo = z;
        if (vehicle == null) setPos(x + deltaMovement.x, y + deltaMovement.y, z + deltaMovement.z);
        for (Entity p : passengers) p.setPos(x, y, z);
    }
}
