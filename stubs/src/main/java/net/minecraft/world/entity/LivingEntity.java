/* Stand-in for Minecraft (not the real game): only what the mod and the stand-in host call. */
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private float health = 20f;
    private float absorption = 0f;
    private DamageSource lastDamageSource;

    public LivingEntity(Level level) { super(level); }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0f, Math.min(getMaxHealth(), health)); }
    public float getMaxHealth() { return 20f; }
    public float getAbsorptionAmount() { return absorption; }
    public DamageSource getLastDamageSource() { return lastDamageSource; }

    /** 伤害先扣吸收值再扣生命值。 */
    public boolean hurt(DamageSource source, float amount) {
        lastDamageSource = source;
        float fromAbsorption = Math.min(absorption, amount);
        absorption -= fromAbsorption;
        setHealth(health - (amount - fromAbsorption));
        // Always true here; the game's hurt applies armor and invulnerability frames and can
        // return false.
        return true;
    }
}
