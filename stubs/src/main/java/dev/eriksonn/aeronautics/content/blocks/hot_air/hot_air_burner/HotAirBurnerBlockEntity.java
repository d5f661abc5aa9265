/* Stand-in for Create Aeronautics (not the real mod): only the classes and members the mod reaches by reflection. */
package dev.eriksonn.aeronautics.content.blocks.hot_air.hot_air_burner;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class HotAirBurnerBlockEntity extends BlockEntity {
    public boolean burning;

    public HotAirBurnerBlockEntity(BlockPos pos) { super(pos); }

    public boolean isBurning() { return burning; }
}
