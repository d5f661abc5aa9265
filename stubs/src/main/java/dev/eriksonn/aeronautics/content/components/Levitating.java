/* Stand-in for Create Aeronautics (not the real mod): only the classes and members the mod reaches by reflection. */
package dev.eriksonn.aeronautics.content.components;

public interface Levitating {
    boolean isLevitating();
    float getLiftIntensity();
}
