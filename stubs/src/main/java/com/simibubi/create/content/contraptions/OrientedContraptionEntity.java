/* Stand-in for Create (not the real mod): only the classes and members the mod reaches by reflection. */
package com.simibubi.create.content.contraptions;

import net.minecraft.world.level.Level;

public class OrientedContraptionEntity extends AbstractContraptionEntity {
    public float yaw;
    public float prevYaw;

    public OrientedContraptionEntity(Level level) { super(level); }
}
