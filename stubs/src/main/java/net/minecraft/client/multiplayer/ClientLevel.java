/* Stand-in for Minecraft (not the real game): only what the mod and the stand-in host call. */
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientLevel extends Level {
    @Override public boolean isClientSide() { return true; }

    public List<Entity> entities() { return entities; }
    public void setBlockEntity(BlockEntity be) { blockEntities.put(be.getBlockPos(), be); }
}
