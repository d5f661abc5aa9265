/* Stand-in for Create Aeronautics (not the real mod): only the classes and members the mod reaches by reflection. */
package dev.eriksonn.aeronautics.content.blocks.hot_air.balloon;

public class Balloon {
    public boolean damaged;
    public float lift;

    public boolean isDamaged() { return damaged; }
    public float getLift() { return lift; }
}
