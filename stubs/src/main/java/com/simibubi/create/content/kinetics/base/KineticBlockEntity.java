/* Stand-in for Create (not the real mod): only the classes and members the mod reaches by reflection. */
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class KineticBlockEntity extends BlockEntity {
    public boolean overStressed;

    public KineticBlockEntity(BlockPos pos) { super(pos); }

    public boolean isOverStressed() { return overStressed; }
}
