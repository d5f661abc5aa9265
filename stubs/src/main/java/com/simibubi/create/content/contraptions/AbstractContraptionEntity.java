/* Stand-in for Create (not the real mod): only the classes and members the mod reaches by reflection. */
package com.simibubi.create.content.contraptions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public abstract class AbstractContraptionEntity extends Entity {
    protected AbstractContraptionEntity(Level level) {
        super(level);
        width = 3f;
        height = 2f;
    }
}
