/* Stand-in for Minecraft (not the real game): only what the mod and the stand-in host call. */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

/**
 * Holds entities in memory; getEntities here drops only the excluded entity, unlike Minecraft,
 * which also drops spectators.
 */
public abstract class Level {
    protected final List<Entity> entities = new CopyOnWriteArrayList<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();

    public abstract boolean isClientSide();
    public int getSeaLevel() { return 63; }

    public List<Entity> getEntities(Entity except, AABB box) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : entities) {
            if (e != except && e.getBoundingBox().intersects(box)) found.add(e);
        }
        return found;
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
}
