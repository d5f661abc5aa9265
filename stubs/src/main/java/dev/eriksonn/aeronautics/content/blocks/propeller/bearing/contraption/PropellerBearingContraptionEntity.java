/* Stand-in for Create Aeronautics (not the real mod): only the classes and members the mod reaches by reflection. */
package dev.eriksonn.aeronautics.content.blocks.propeller.bearing.contraption;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import dev.eriksonn.aeronautics.content.blocks.propeller.bearing.propeller_bearing.PropellerBearingBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class PropellerBearingContraptionEntity extends AbstractContraptionEntity {
    private final PropellerBearingBlockEntity bearing = new PropellerBearingBlockEntity(new BlockPos(0, 0, 0));

    public PropellerBearingContraptionEntity(Level level) { super(level); }

    public PropellerBearingBlockEntity getBearingEntity() { return bearing; }
}
