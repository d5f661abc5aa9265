/* Stand-in for Create Aeronautics (not the real mod): only the classes and members the mod reaches by reflection. */
package dev.eriksonn.aeronautics.content.blocks.propeller.bearing.propeller_bearing;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.minecraft.core.BlockPos;

public class PropellerBearingBlockEntity extends KineticBlockEntity {
    public float thrust;
    public float rpm;

    public PropellerBearingBlockEntity(BlockPos pos) { super(pos); }

    public float getThrust() { return thrust; }
    public float getRPM() { return rpm; }
}
