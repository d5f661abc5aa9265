/* Stand-in for Sable (not the real mod): only the classes and members the mod reaches by reflection. */
package dev.ryanhcode.sable;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.Entity;
import org.joml.Vector3d;

/** 载具（机械动力装置实体）对应一个子世界，其位姿跟随该实体。 */
public class Sable {
    public static final Helper HELPER = new Helper();

    public static class Helper {
        private final Map<Entity, SubLevel> subLevels = new WeakHashMap<>();

        /** 玩家所乘（沿载具链）的装置的子世界。 */
        public synchronized SubLevel getTrackingOrVehicleSubLevel(Entity entity) {
            for (Entity v = entity.getVehicle(); v != null; v = v.getVehicle()) {
                SubLevel s = getContainingClient(v);
                if (s != null) return s;
            }
            return null;
        }

        public synchronized SubLevel getContainingClient(Entity entity) {
            if (!(entity instanceof AbstractContraptionEntity)) return null;
            return subLevels.computeIfAbsent(entity, SubLevel::new);
        }
    }

    public static class SubLevel {
        private final Entity craft;
        SubLevel(Entity craft) { this.craft = craft; }
        public Pose logicalPose() { return new Pose(craft); }
    }

    public static class Pose {
        private final Entity craft;
        Pose(Entity craft) { this.craft = craft; }
        public Vector3d position() { return new Vector3d(craft.getX(), craft.getY(), craft.getZ()); }
    }
}
