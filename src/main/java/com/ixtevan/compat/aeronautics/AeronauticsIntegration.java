/*
 * Drives a connected output device's two channel strengths, A and B, from the motion of a craft
 * the client player rides. On each client tick, onClientTick decides whether the player is aboard:
 * a latched sublevel object found by reflection counts, and so does a nearby contraption entity or
 * any vehicle. It then samples the sublevel's pose position to get a velocity in blocks per second
 * and passes that to tickUnifiedFeedback. That method smooths the velocity and adds speed, turn,
 * vertical, collision, engine and stall terms, capped by the device's game limit. Entity leave
 * events send one-off pulses, and all reflection handles are resolved lazily into fields that
 * every path shares.
 */
package com.ixtevan.compat.aeronautics;

import com.ixtevan.IxteVanNeoForge;
import com.ixtevan.compat.ModPresenceHelper;
import com.ixtevan.device.ConnectionState;
import com.ixtevan.device.DeviceManager;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * All mutable state lives in instance fields of the single instance. Every tick and event call
 * therefore reads and updates the same baselines, latches and cached reflection handles.
 */
public class AeronauticsIntegration {
    
    /**
     * Created on the first getInstance call and kept for the rest of the session.
     */
    private static AeronauticsIntegration instance;
    
    /**
     * Classes loaded by name in initReflection. Each stays null if its lookup failed, and every
     * user checks for null before calling isInstance.
     */
    private Class<?> contraptionEntityClass;
    private Class<?> aeronauticsContraptionClass;
    private Class<?> propellerBearingClass;
    private Class<?> balloonBlockClass;
    private Class<?> hotAirBurnerClass;
    private Class<?> levitatingInterface;
    
    /**
     * Zero-argument methods resolved through findMethod. A null entry means the method was not
     * found, and readers such as readPropellerValue and isLevitating then return a neutral value.
     */
    private Method getThrustMethod;
    private Method getRPMMethod;
    private Method isDamagedMethod;
    private Method getLiftMethod;
    private Method isLevitatingMethod;
    private Method getLiftIntensityMethod;
    private Method isBurningMethod;
    
    /**
     * Set after the first attempt whether it succeeded or failed, so the class lookups run at most
     * once.
     */
    private boolean reflectionInitialized = false;

    /**
     * Set before the lookups run, so a failed sublevel lookup is never retried.
     */
    private boolean sableReflectionInitialized = false;

    /**
     * Value of the static HELPER field. While it is null, getPlayerSubLevel returns null
     * immediately and only contraption or vehicle evidence can mark the player as aboard.
     */
    private Object sableHelper = null;

    private Method getTrackingOrVehicleSubLevelMethod = null;

    private Method getContainingClientMethod = null;

    private Method entityGetTrackingSubLevelMethod = null;

    /**
     * Resolved from the class of the first sublevel passed to getSubLevelPoseWorldPos, then reused
     * for every later sublevel.
     */
    private Method subLevelLogicalPoseMethod = null;

    private Method posePositionMethod = null;

    /**
     * The latched craft. It is set from the first detected sublevel and kept across seat changes
     * and short detection gaps. It is cleared after more than LATCH_ABSENT_TICKS ticks with no
     * onboard evidence, or at once when the player is judged not to be riding.
     */
    private Object stableCraftSubLevel = null;

    /**
     * The sublevel that the stored pose sample belongs to. Velocity is derived only when the
     * current sublevel is this same object, compared by identity.
     */
    private Object lastVelocitySubLevel = null;

    /**
     * World position, in blocks, of the most recent pose sample.
     */
    private net.minecraft.world.phys.Vec3 lastSubLevelWorldPos = null;

    /**
     * Value of clientTickCounter when the last pose was sampled. A value of -1 means there is no
     * usable sample.
     */
    private long lastVelocityTick = -1;

    /**
     * Consecutive ticks with no sublevel, no contraption and no vehicle while a craft is latched.
     */
    private int aeroAbsentTicks = 0;

    /**
     * Exponentially smoothed velocity in blocks per second. It is reset to zero on pause and on
     * dismount.
     */
    private net.minecraft.world.phys.Vec3 smoothedVelocity = net.minecraft.world.phys.Vec3.ZERO;

    /**
     * Each tick moves the smoothed velocity a quarter of the way toward the raw one. For example,
     * a smoothed x of 0 with a raw x of 20 becomes 5, then 8.75, then about 11.6.
     */
    private static final double VEC_SMOOTH_FACTOR = 0.25;

    /**
     * Absence ticks allowed before the latch is dropped. This is six seconds at the 20 ticks per
     * second that the velocity conversion assumes.
     */
    private static final int LATCH_ABSENT_TICKS = 120;

    /**
     * When more than this many counted ticks separate two pose samples, the tick is frozen instead
     * of dividing a large jump by the gap.
     */
    private static final int SAMPLE_GAP_MAX_TICKS = 4;
    
    /**
     * Strengths the device reported after the last send. A new send is made only when the computed
     * strengths differ from these or the device's pulse has stopped.
     */
    private int lastSentStrengthA = 0;
    private int lastSentStrengthB = 0;
    
    /**
     * Advanced only on unpaused ticks with a connected device. Sample gaps, log throttling and the
     * pause bookkeeping all measure time with it.
     */
    private int clientTickCounter = 0;
    private int lastStrengthSendTick = -100;
    
    /**
     * Total smoothed speed from the previous feedback tick. It is the baseline that collision
     * detection compares against.
     */
    private double previousVehicleSpeed = 0;
    
    /**
     * Last getYRot value used for vehicles that are not oriented contraptions. NaN means there is
     * no baseline, so no turn is computed.
     */
    private float previousVehicleYaw = Float.NaN;
    
    /**
     * Heading of the horizontal velocity on the previous feedback tick, in degrees. NaN means
     * there is none yet.
     */
    private float previousMoveYaw = Float.NaN;
    
    private double previousSpeed = 0;
    
    /**
     * Set after a pause or a sample gap. The next feedback tick then only records the speed
     * baseline, so a stale baseline cannot register as a crash.
     */
    private boolean pendingResumeBaseline = false;
    
    private net.minecraft.world.phys.Vec3 previousContraptionPos = null;
    
    /**
     * Compared by identity each tick to detect seat or vehicle changes.
     */
    private net.minecraft.world.entity.Entity lastVehicleEntity = null;
    
    private double smoothedSpeedMs = 0.0;
    private double smoothedVyMs = 0.0;
    private static final double SMOOTH_FACTOR = 0.2;
    
    private long lastCrashPulseTime = 0;
    private static final long CRASH_PULSE_COOLDOWN_MS = 3000;
    private static final int STRENGTH_SEND_INTERVAL = 5;
    /**
     * A raw speed above this value is treated as a sampling glitch. That tick reuses the smoothed
     * velocity unchanged, and the value never becomes lastRawTotalSpeed.
     */
    private static final double MAX_REASONABLE_SPEED_MS = 100.0;
    private static final double MAX_REASONABLE_VY_MS = 80.0;
    /**
     * Measured in degrees per feedback tick. Larger computed turns are discarded as zero.
     */
    private static final float MAX_REASONABLE_TURN_RATE = 30.0f;
    
    /**
     * True while this class has put non-zero strengths on the device. It tells the dismount, pause
     * and zero-strength paths that output must be cleared once.
     */
    private boolean isAeroPulseActive = false;
    
    /**
     * Wall-clock milliseconds of the last balloon and structural pulses, used for their cooldowns.
     */
    private long lastBalloonDamageTime = 0;
    private long lastStructuralDamageTime = 0;
    private static final long BALLOON_DAMAGE_COOLDOWN_MS = 1000;
    private static final long STRUCTURAL_DAMAGE_COOLDOWN_MS = 800;
    
    private static final double COLLISION_SPEED_DELTA_THRESHOLD = 3.0;
    /**
     * Used three ways: the previous speed must exceed 8, the drop must exceed 8 - 2 = 6, and the
     * drop is divided by 8 to scale the collision strength.
     */
    private static final double CRASH_SPEED_DELTA_THRESHOLD = 8.0;
    private static final double COLLISION_MIN_PREVIOUS_SPEED = 5.0;
    /**
     * Horizontal speed in blocks per second below which a descending craft counts as stalling.
     */
    private static final double STALL_SPEED_THRESHOLD = 0.05;
    /**
     * Beat duration in milliseconds passed with every continuous strength update.
     */
    private static final int AERO_FEEDBACK_BEAT_MS = 1200;
    
    /**
     * Raw speed of the previous plausible tick. A value of -1 means there is no reading, so the
     * surge check is skipped.
     */
    private double lastRawTotalSpeed = -1.0;
    
    /**
     * Remaining feedback ticks during which a speed drop only rebuilds the baseline and is never
     * scored as a collision.
     */
    private int collisionSuppressTicks = 0;
    
    /**
     * A rise in raw speed larger than this between consecutive feedback ticks starts the
     * suppression window.
     */
    private static final double FALSE_COLLISION_RISE_MS = 2.5;
    
    private static final int FALSE_COLLISION_SUPPRESS_TICKS = 3;
    
    /**
     * Rebuilt from zero at the start of every tickUnifiedFeedback call, then capped by the
     * device's game limit before sending.
     */
    private int accumulatedStrengthA = 0;
    private int accumulatedStrengthB = 0;
    
    private AeronauticsIntegration() {
    }
    
    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized AeronauticsIntegration getInstance() {
        if (instance == null) {
            instance = new AeronauticsIntegration();
        }
        return instance;
    }

    /**
     * Runs once per client tick in this order: gates, sublevel reflection setup, pause handling,
     * device check, counter advance, vehicle change, contraption search, latch update, riding
     * decision, pose sampling, then feedback. Early returns before the counter advance leave all
     * tracking state untouched.
     */
    public void onClientTick() {
        if (!ModPresenceHelper.isAeronauticsFunctional()) return;
        if (!AeronauticsCompatConfig.enableAeronauticsIntegration()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // Creative and spectator players get no feedback, and their return also skips every reset
        // below.
        if (mc.player.isCreative() || mc.player.isSpectator()) return;

        // Does nothing after the first call, so this costs one flag check per tick.
        initSableReflection();

        // While paused, device output is cleared once if this class had set it. Smoothing and
        // collision baselines are zeroed, and the tick ends before clientTickCounter advances.
        if (mc.isPaused()) {
            DeviceManager device = DeviceManager.getInstance();
            if (isAeroPulseActive && device.getState() == ConnectionState.CONNECTED) {
                device.resetOutputState();
                isAeroPulseActive = false;
                lastSentStrengthA = 0;
                lastSentStrengthB = 0;
            }

            // Keep the pose sample fresh while paused so resuming does not produce a velocity spike
            if (stableCraftSubLevel != null) {
                net.minecraft.world.phys.Vec3 guiPose = getSubLevelPoseWorldPos(stableCraftSubLevel);
                if (guiPose != null) {
                    lastVelocitySubLevel = stableCraftSubLevel;
                    lastSubLevelWorldPos = guiPose;
                    // Because the counter does not move while paused, the first unpaused tick sees
                    // a tickDelta of exactly 1 against this fresh sample, not the length of the
                    // pause.
                    lastVelocityTick = clientTickCounter;
                }
            }
            // previousVehicleSpeed is not cleared here. This flag instead makes the first feedback
            // tick after resuming overwrite that baseline without scoring a collision.
            pendingResumeBaseline = true;
            smoothedVelocity = net.minecraft.world.phys.Vec3.ZERO;
            smoothedSpeedMs = 0.0;
            smoothedVyMs = 0.0;
            lastRawTotalSpeed = -1.0;
            collisionSuppressTicks = 0;
            return;
        }

        DeviceManager device = DeviceManager.getInstance();
        // A disconnected device stops the tick before the counter and the latch change, so
        // sampling resumes from old values on reconnect.
        if (device.getState() != ConnectionState.CONNECTED) return;

        clientTickCounter++;

        net.minecraft.world.entity.Entity currentVehicleEntity = mc.player.getVehicle();
        // A change of vehicle, including mounting or dismounting, resets only the yaw and position
        // baselines. The latched sublevel is kept so that switching seats on one craft does not
        // break velocity sampling.
        if (currentVehicleEntity != lastVehicleEntity) {
            previousContraptionPos = null;
            previousVehicleYaw = Float.NaN;
            previousMoveYaw = Float.NaN;
            lastVehicleEntity = currentVehicleEntity;
            if (currentVehicleEntity != null) {
                IxteVanNeoForge.getLogger().info(
                        "AeronauticsIntegration: Vehicle changed -> {} (seat switch, keeping stable Sable SubLevel)",
                        currentVehicleEntity.getClass().getSimpleName());
            }
        }

        net.minecraft.world.entity.Entity contraptionVehicle = null;
        boolean isRidingAeroVehicle = false;

        // Negative configured radii are floored to 0, which leaves just the player's own bounding
        // box as the search area.
        int hRadius = Math.max(0, AeronauticsCompatConfig.detectionHorizontalRadius());
        int vRadius = Math.max(0, AeronauticsCompatConfig.detectionVerticalRadius());
        net.minecraft.world.phys.AABB searchBox = mc.player.getBoundingBox().inflate(hRadius, vRadius, hRadius);

        boolean contraptionFound = false;
        try {
            net.minecraft.world.entity.Entity closestContraption = null;
            double closestDist = Double.MAX_VALUE;
            // The player is excluded from the entity query. Of all contraption entities in the
            // box, the nearest by distanceTo wins, and on a tie the first one found is kept.
            for (net.minecraft.world.entity.Entity e : mc.level.getEntities(mc.player, searchBox)) {
                if (!isContraptionEntity(e)) continue;
                double dist = e.distanceTo(mc.player);
                if (dist < closestDist) {
                    closestDist = dist;
                    closestContraption = e;
                }
            }
            if (closestContraption != null) {
                contraptionVehicle = closestContraption;
                contraptionFound = true;
            }
        } catch (Exception ignored) {
        }

        // Returns null whenever the helper is missing or every lookup strategy fails.
        Object detectedSubLevel = getPlayerSubLevel(mc.player);

        // Latch the first detected SubLevel and only drop it after a sustained absence of onboard evidence
        boolean hasOnboardEvidence = (detectedSubLevel != null) || contraptionFound
                || mc.player.getVehicle() != null;
        // Worked cases: a detected sublevel resets the absence count. With detection lost but the
        // player still in a vehicle, the count stays 0. With no evidence at all, it rises each
        // tick, and on the 121st consecutive tick the latch is dropped.
        if (detectedSubLevel != null) {
            aeroAbsentTicks = 0;
            // Only the first detected object is latched. A different sublevel detected later is
            // ignored until the latch clears.
            if (stableCraftSubLevel == null) stableCraftSubLevel = detectedSubLevel;
        } else if (hasOnboardEvidence && stableCraftSubLevel != null) {
            aeroAbsentTicks = 0;
        } else if (!hasOnboardEvidence && stableCraftSubLevel != null) {
            aeroAbsentTicks++;
            if (aeroAbsentTicks > LATCH_ABSENT_TICKS) {
                stableCraftSubLevel = null;
                aeroAbsentTicks = 0;
            }
        } else {
            aeroAbsentTicks = 0;
        }
        Object subLevel = stableCraftSubLevel;
        if (subLevel != null) {
            isRidingAeroVehicle = true;
            // Logged every 60 counted ticks. identityChange is true when the latched object
            // differs from this tick's detection, including when detection returned null.
            if (clientTickCounter % 60 == 0) {
                IxteVanNeoForge.getLogger().info(
                        "AeronauticsIntegration: Vehicle detected via Sable SubLevel (stable craft, class={}, identityChange={})",
                        subLevel.getClass().getSimpleName(), stableCraftSubLevel != detectedSubLevel);
            }
        }

        // Without a latched sublevel, any nearby contraption entity or any vehicle is enough to
        // count as riding, though velocity then falls back to zero.
        if (!isRidingAeroVehicle) {
            isRidingAeroVehicle = contraptionFound || mc.player.getVehicle() != null;
        }

        // Not riding: the smoothing state resets only if a speed baseline exists, but the sampling
        // and latch state always resets. The device is zeroed once if this class had output
        // active.
        if (!isRidingAeroVehicle) {
            if (previousVehicleSpeed != 0) {
                previousVehicleSpeed = 0;
                previousVehicleYaw = Float.NaN;
                previousSpeed = 0;
                previousContraptionPos = null;
                smoothedVelocity = net.minecraft.world.phys.Vec3.ZERO;
                smoothedSpeedMs = 0.0;
                smoothedVyMs = 0.0;
            }
            lastRawTotalSpeed = -1.0;
            collisionSuppressTicks = 0;
            lastVelocitySubLevel = null;
            lastSubLevelWorldPos = null;
            lastVelocityTick = -1;
            stableCraftSubLevel = null;
            if (isAeroPulseActive) {
                device.updateStrength(0, 0);
                isAeroPulseActive = false;
            }
            return;
        }

        net.minecraft.world.phys.Vec3 velocity = null;
        String velocitySource = "NONE";
        boolean skipFeedback = false;

        if (subLevel != null) {
            net.minecraft.world.phys.Vec3 poseWorldPos = getSubLevelPoseWorldPos(subLevel);
            if (poseWorldPos != null) {
                // Velocity comes only from two samples of the same sublevel object that are less
                // than 10,000 blocks apart. For example, a move of 0.5 blocks over 1 tick gives 10
                // blocks per second, and 1.0 block over 2 ticks uses a factor of 10 and gives the
                // same.
                if (lastVelocitySubLevel == subLevel && lastSubLevelWorldPos != null && lastVelocityTick >= 0
                        && lastSubLevelWorldPos.distanceToSqr(poseWorldPos) < 1.0e8) {
                    int tickDelta = (int) (clientTickCounter - lastVelocityTick);
                    // A tickDelta of 0 yields no velocity, but the sample below is still
                    // refreshed.
                    if (tickDelta >= 1) {
                        if (tickDelta <= SAMPLE_GAP_MAX_TICKS) {
                            // Blocks per tick delta converted to blocks per second
                            double factor = 20.0 / tickDelta;
                            velocity = poseWorldPos.subtract(lastSubLevelWorldPos).scale(factor);
                            velocitySource = "SABLE_SUBLEVEL_POSE";
                        } else {
                            // A gap of 5 or more ticks freezes this tick. The sample is still
                            // replaced below, so the next tick measures from here.
                            skipFeedback = true;
                            velocitySource = "SAMPLE_GAP_FREEZE";
                        }
                    }
                } else {
                    // First sample for this sublevel, or a jump too large to trust. The sublevel
                    // is tagged, and velocity stays null, so this tick counts as zero.
                    lastVelocitySubLevel = subLevel;
                }
                // Stored whenever a pose was read, so each tick's velocity is measured from the
                // previous tick's sample.
                lastSubLevelWorldPos = poseWorldPos;
                lastVelocityTick = clientTickCounter;
            }
        }

        // With no pose or no valid pair of samples, zero velocity is passed on and the smoothing
        // below decays it.
        if (velocity == null) {
            velocity = net.minecraft.world.phys.Vec3.ZERO;
        }

        // Frozen ticks leave the device at whatever strengths it last had. They request a baseline
        // rebuild so that the resumed speed is not read as a sudden drop.
        if (skipFeedback) {
            pendingResumeBaseline = true;
            if (clientTickCounter % 40 == 0) {
                IxteVanNeoForge.getLogger().info(
                        "AeronauticsIntegration: Skip feedback - abnormal sampling tickDelta (source={})",
                        velocitySource);
            }
            return;
        }

        // Diagnostics run every 40 counted ticks and report the raw, unsmoothed velocity.
        if (clientTickCounter % 40 == 0) {
            double speedMsDiag = velocity.length();
            IxteVanNeoForge.getLogger().info(
                    "AeronauticsIntegration: Velocity diag - source={}, raw=({},{},{}), speed={}m/s, subPos=({},{},{}), vehicle={}",
                    velocitySource,
                    String.format("%.4f", velocity.x),
                    String.format("%.4f", velocity.y),
                    String.format("%.4f", velocity.z),
                    String.format("%.1f", speedMsDiag),
                    lastSubLevelWorldPos != null ? String.format("%.1f", lastSubLevelWorldPos.x) : "null",
                    lastSubLevelWorldPos != null ? String.format("%.1f", lastSubLevelWorldPos.y) : "null",
                    lastSubLevelWorldPos != null ? String.format("%.1f", lastSubLevelWorldPos.z) : "null",
                    contraptionVehicle != null ? contraptionVehicle.getClass().getSimpleName() : "null");
        }

        tickUnifiedFeedback(mc, device, contraptionVehicle, velocity);
    }

    /**
     * Turns raw velocity in blocks per second into summed A and B strengths. The steps run in
     * order: surge check, plausibility gate and smoothing, turn rate, speed, turn and vertical
     * terms, collision, engine, stall, cap, then send. Any exception is logged and ends the tick
     * without sending.
     */
    private void tickUnifiedFeedback(net.minecraft.client.Minecraft mc, DeviceManager device,
                                      net.minecraft.world.entity.Entity vehicle, net.minecraft.world.phys.Vec3 velocity) {
        try {
            if (velocity == null) return;
            accumulatedStrengthA = 0;
            accumulatedStrengthB = 0;

            // A sudden jump in raw speed would later look like a sharp deceleration, so collisions are muted briefly
            double rawSpeed = velocity.length();
            // Worked example: a last raw speed of 3.0 and a current one of 6.0 give a rise of 3.0,
            // which exceeds 2.5 and mutes collisions for the next 3 feedback ticks.
            if (lastRawTotalSpeed >= 0) {
                double rawRise = rawSpeed - lastRawTotalSpeed;
                if (rawRise > FALSE_COLLISION_RISE_MS) {
                    collisionSuppressTicks = FALSE_COLLISION_SUPPRESS_TICKS;
                    if (clientTickCounter % 40 == 0) {
                        IxteVanNeoForge.getLogger().info(
                                "AeronauticsIntegration: Raw speed surge detected {}m/s (rise {}m/s/tick), suppressing false collision for {} ticks",
                                String.format("%.1f", rawSpeed),
                                String.format("%.1f", rawRise),
                                collisionSuppressTicks);
                    }
                }
            }

            // An implausible reading never becomes the baseline, so the next rise is measured from
            // the last plausible speed.
            if (rawSpeed <= MAX_REASONABLE_SPEED_MS) {
                lastRawTotalSpeed = rawSpeed;
            }

            // Glitch case: the previous smoothed velocity is reused without being updated.
            if (rawSpeed > MAX_REASONABLE_SPEED_MS) {
                if (clientTickCounter % 40 == 0) {
                    IxteVanNeoForge.getLogger().warn(
                            "AeronauticsIntegration: UNREASONABLE raw speed {} m/s, skipping this tick",
                            String.format("%.1f", rawSpeed));
                }
                velocity = smoothedVelocity;
            } else if (rawSpeed < 0.5 && smoothedVelocity.length() < 0.5) {
                smoothedVelocity = net.minecraft.world.phys.Vec3.ZERO;
                velocity = net.minecraft.world.phys.Vec3.ZERO;
            } else if (rawSpeed < 0.5 && smoothedVelocity.length() > 0.5) {
                smoothedVelocity = smoothedVelocity.scale(0.2);
                if (smoothedVelocity.length() < 0.5) {
                    smoothedVelocity = net.minecraft.world.phys.Vec3.ZERO;
                }
                velocity = smoothedVelocity;
            } else {
                // Normal case: an exponential blend toward the raw velocity, per axis, using
                // VEC_SMOOTH_FACTOR.
                smoothedVelocity = new net.minecraft.world.phys.Vec3(
                        smoothedVelocity.x + VEC_SMOOTH_FACTOR * (velocity.x - smoothedVelocity.x),
                        smoothedVelocity.y + VEC_SMOOTH_FACTOR * (velocity.y - smoothedVelocity.y),
                        smoothedVelocity.z + VEC_SMOOTH_FACTOR * (velocity.z - smoothedVelocity.z));
                velocity = smoothedVelocity;
            }

            // Every term below reads the smoothed velocity. totalSpeedMs keeps small values
            // because it feeds only collision detection.
            double speedMs = velocity.horizontalDistance();
            double vyMs = velocity.y;
            double totalSpeedMs = velocity.length();

            // Dead zones: horizontal speed below 0.5 and vertical speed below 0.1 contribute
            // nothing.
            if (speedMs < 0.5) speedMs = 0;
            if (Math.abs(vyMs) < 0.1) vyMs = 0;

            float turnRate = 0.0f;
            if (vehicle != null) {
                float[] yawData = getContraptionYaw(vehicle);
                float currentYaw = yawData[0];
                float prevYaw = yawData[1];
                if (!Float.isNaN(prevYaw)) {
                    // The yaw difference is wrapped into the range -180 to 180. For example, a
                    // previous yaw of 350 and a current yaw of 5 give -345, which becomes +15.
                    turnRate = currentYaw - prevYaw;
                    while (turnRate > 180) turnRate -= 360;
                    while (turnRate < -180) turnRate += 360;
                    // Changes under 1 degree per tick are treated as straight flight.
                    if (Math.abs(turnRate) < 1.0f) turnRate = 0.0f;
                }
            }
            // Fall back to the change of movement direction when the vehicle yaw gives no turn
            if (turnRate == 0.0f && velocity.horizontalDistance() > 0.01) {
                // Clearing previousVehicleYaw removes the getYRot baseline, so the next
                // getYRot-based reading for a non-oriented vehicle yields no turn.
                previousVehicleYaw = Float.NaN;
                double horizontalDist = velocity.horizontalDistance();
                if (horizontalDist > 0.01) {
                    // Heading in degrees from atan2 of -z and x. For example, a velocity of (0, 0,
                    // -1) gives 90. Its change per tick is wrapped the same way as the vehicle
                    // yaw.
                    float currentMoveYaw = (float) Math.toDegrees(Math.atan2(-velocity.z, velocity.x));
                    if (!Float.isNaN(previousMoveYaw)) {
                        turnRate = currentMoveYaw - previousMoveYaw;
                        while (turnRate > 180) turnRate -= 360;
                        while (turnRate < -180) turnRate += 360;
                        if (Math.abs(turnRate) < 1.0f) turnRate = 0.0f;
                    }
                    previousMoveYaw = currentMoveYaw;
                } else {
                    previousMoveYaw = Float.NaN;
                }
            }

            // Spikes such as a heading flip when velocity reverses are discarded instead of
            // producing a large one-sided pulse.
            if (Math.abs(turnRate) > MAX_REASONABLE_TURN_RATE) {
                turnRate = 0.0f;
            }

            float speedRefMs = AeronauticsCompatConfig.speedReferenceMs();
            int speedRefStr = AeronauticsCompatConfig.speedReferenceStrength();
            // Speed is scaled linearly to the reference pair and added to both channels. For
            // example, 15 blocks per second with a reference of 30 and a strength of 20 gives
            // round(10.0) = 10. A non-positive reference disables the term.
            int speedStrength = speedRefMs > 0 ? Math.round((float) speedMs / speedRefMs * speedRefStr) : 0;
            accumulatedStrengthA += speedStrength;
            accumulatedStrengthB += speedStrength;

            // Turns over 2 degrees per tick add to one channel only, A for positive and B for
            // negative. The amount is capped at max(speedStrength / 2, 3). For example, a turn of
            // 6 with a reference of 10 and 20 gives 12, and with speedStrength 10 the cap cuts it
            // to 5.
            if (Math.abs(turnRate) > 2.0) {
                float turnRefDeg = AeronauticsCompatConfig.turnReferenceDeg();
                int turnRefStr = AeronauticsCompatConfig.turnReferenceStrength();
                int turnStrength = turnRefDeg > 0 ? Math.round(Math.abs(turnRate) / turnRefDeg * turnRefStr) : 0;
                turnStrength = Math.min(turnStrength, Math.max(speedStrength / 2, 3));
                if (turnRate > 0) {
                    accumulatedStrengthA += turnStrength;
                } else {
                    accumulatedStrengthB += turnStrength;
                }
            }

            // Climbing and descending are scored the same way through the absolute vertical speed
            // and added to both channels.
            if (Math.abs(vyMs) > 0.1) {
                float vertRefMs = AeronauticsCompatConfig.verticalReferenceMs();
                int vertRefStr = AeronauticsCompatConfig.verticalReferenceStrength();
                int verticalStrength = vertRefMs > 0 ? Math.round((float) Math.abs(vyMs) / vertRefMs * vertRefStr) : 0;
                accumulatedStrengthA += verticalStrength;
                accumulatedStrengthB += verticalStrength;
            }

            // Exactly one baseline branch runs per tick, and every branch ends with
            // previousVehicleSpeed set to the current total speed. A pending rebuild or an active
            // suppression window skips the collision check entirely.
            if (pendingResumeBaseline) {

                previousVehicleSpeed = totalSpeedMs;
                pendingResumeBaseline = false;
                IxteVanNeoForge.getLogger().info(
                        "AeronauticsIntegration: Rebuild collision baseline after skip - curSpeed={}m/s (collision suspended this tick)",
                        String.format("%.1f", totalSpeedMs));
            } else if (collisionSuppressTicks > 0) {
                collisionSuppressTicks--;
                previousVehicleSpeed = totalSpeedMs;
                if (collisionSuppressTicks == 0) {
                    IxteVanNeoForge.getLogger().info(
                            "AeronauticsIntegration: Collision suppression window ended - curSpeed={}m/s, baseline rebuilt",
                            String.format("%.1f", totalSpeedMs));
                }
            } else if (AeronauticsCompatConfig.enableCollisionFeedback() && previousVehicleSpeed > CRASH_SPEED_DELTA_THRESHOLD) {
                double speedDelta = previousVehicleSpeed - totalSpeedMs;
                if (speedDelta > CRASH_SPEED_DELTA_THRESHOLD - 2) {
                    double normalizedDelta = Math.min(speedDelta / CRASH_SPEED_DELTA_THRESHOLD, 1.0);
                    int collisionA = (int) (normalizedDelta * AeronauticsCompatConfig.collisionStrengthA());
                    int collisionB = (int) (normalizedDelta * AeronauticsCompatConfig.collisionStrengthB());
                    // clampToRange turns results below the configured minimum into zero, so mild
                    // drops that scale under it add nothing.
                    collisionA = clampToRange(collisionA, AeronauticsCompatConfig.collisionMinStrength(), AeronauticsCompatConfig.collisionMaxStrength());
                    collisionB = clampToRange(collisionB, AeronauticsCompatConfig.collisionMinStrength(), AeronauticsCompatConfig.collisionMaxStrength());

                    accumulatedStrengthA += collisionA;
                    accumulatedStrengthB += collisionB;

                    if (clientTickCounter % 20 == 0) {
                        IxteVanNeoForge.getLogger().info(
                                "AeronauticsIntegration: Collision! prevSpeed={}m/s, curSpeed={}m/s, delta={}m/s, collision=({},{})",
                                String.format("%.1f", previousVehicleSpeed),
                                String.format("%.1f", totalSpeedMs),
                                String.format("%.1f", speedDelta),
                                collisionA, collisionB);
                    }
                }
                previousVehicleSpeed = totalSpeedMs;
            } else {
                previousVehicleSpeed = totalSpeedMs;
            }

            // Engine vibration is capped at max(speedStrength / 5, 2). For example, a
            // speedStrength of 10 allows 2 and 20 allows 4. A failure here skips only this term.
            if (AeronauticsCompatConfig.enableEngineVibration() && vehicle != null) {
                try {
                    int[] engineVib = calculateEngineVibration(mc, vehicle);
                    int maxEngineContribution = Math.max(speedStrength / 5, 2);
                    engineVib[0] = Math.min(engineVib[0], maxEngineContribution);
                    engineVib[1] = Math.min(engineVib[1], maxEngineContribution);
                    accumulatedStrengthA += engineVib[0];
                    accumulatedStrengthB += engineVib[1];
                } catch (Exception ignored) {}
            }

            // A craft that is almost still horizontally, sinking faster than 0.01 blocks per
            // second and not reported as levitating gets a flat +3 on both channels.
            if (AeronauticsCompatConfig.enableStallWarning() && vehicle != null) {
                double horizontalSpeed = velocity.horizontalDistance();
                boolean isDescending = velocity.y < -0.01;
                if (horizontalSpeed < STALL_SPEED_THRESHOLD && isDescending) {
                    if (!isLevitating(vehicle)) {
                        accumulatedStrengthA += 3;
                        accumulatedStrengthB += 3;
                    }
                }
            }

            // Only an upper cap is applied to the summed strengths.
            int maxStr = device.getGameLimit();
            accumulatedStrengthA = Math.min(accumulatedStrengthA, maxStr);
            accumulatedStrengthB = Math.min(accumulatedStrengthB, maxStr);

            if (clientTickCounter % 40 == 0) {
                IxteVanNeoForge.getLogger().info(
                        "AeronauticsIntegration: Strength - speed={}m/s→{}, turn={}°/t→{}, vy={}m/s, final=({},{})/{}",
                        String.format("%.1f", speedMs), speedStrength,
                        String.format("%.1f", turnRate), Math.abs(turnRate) > 2.0 ? (turnRate > 0 ? "A+" : "B+") : "0",
                        String.format("%.1f", vyMs),
                        accumulatedStrengthA, accumulatedStrengthB, maxStr);
            }

            // When there is nothing to output, the device is zeroed and both pulse channels are
            // cleared, once per transition from active.
            if (accumulatedStrengthA <= 0 && accumulatedStrengthB <= 0) {
                if (isAeroPulseActive) {
                    device.updateStrength(0, 0);
                    device.clearPulse(1);
                    device.clearPulse(2);
                    isAeroPulseActive = false;
                    lastSentStrengthA = 0;
                    lastSentStrengthB = 0;
                }
            } else {
                // The device is updated only when the strengths change or its pulse has stopped,
                // which avoids resending identical values every tick.
                if (accumulatedStrengthA != lastSentStrengthA || accumulatedStrengthB != lastSentStrengthB
                        || !device.isPulseActive()) {
                    device.forceUpdateStrength(accumulatedStrengthA, accumulatedStrengthB, AERO_FEEDBACK_BEAT_MS);
                    isAeroPulseActive = true;
                }
                // The next tick compares against the strengths the device reports, not the ones
                // just requested.
                lastSentStrengthA = device.getStrengthA();
                lastSentStrengthB = device.getStrengthB();
            }

        } catch (Exception e) {
            IxteVanNeoForge.getLogger().warn("AeronauticsIntegration: Error in tickUnifiedFeedback", e);
        }
    }

    /**
     * Checks direct passengers and their passengers only, two levels deep, comparing by identity.
     */
    private boolean isPlayerInPassengerChain(net.minecraft.world.entity.Entity entity, net.minecraft.world.entity.player.Player player) {
        for (net.minecraft.world.entity.Entity passenger : entity.getPassengers()) {
            if (passenger == player) return true;
            for (net.minecraft.world.entity.Entity subPassenger : passenger.getPassengers()) {
                if (subPassenger == player) return true;
            }
        }
        return false;
    }

    /**
     * Returns {A, B}, where {0, 0} means there is no engine data or a failure occurred. The result
     * array is filled only after every read succeeds.
     */
    private int[] calculateEngineVibration(net.minecraft.client.Minecraft mc, net.minecraft.world.entity.Entity vehicle) {
        int[] result = {0, 0};
        try {
            initReflection();
            // With neither the thrust nor the RPM method available, no propeller value can be
            // read.
            if (getThrustMethod == null && getRPMMethod == null) return result;
            var level = mc.level;

            double maxThrust = 0;
            double maxRPM = 0;

            net.minecraft.world.level.block.entity.BlockEntity bearingBE = getBearingEntity(vehicle);
            if (bearingBE != null && propellerBearingClass != null && propellerBearingClass.isInstance(bearingBE)) {
                double thrust = readPropellerValue(bearingBE, getThrustMethod);
                double rpm = readPropellerValue(bearingBE, getRPMMethod);
                if (thrust > maxThrust) maxThrust = thrust;
                if (rpm > maxRPM) maxRPM = rpm;
            }

            // No bearing data on the entity itself: scan nearby blocks for propeller bearings
            if (maxThrust <= 0 && maxRPM <= 0) {
                net.minecraft.world.phys.Vec3 vehiclePos = vehicle.position();
                net.minecraft.world.phys.AABB searchBox = net.minecraft.world.phys.AABB.ofSize(vehiclePos, 16, 16, 16);
                Iterable<net.minecraft.core.BlockPos> blocksInRange = net.minecraft.core.BlockPos.betweenClosed(
                    net.minecraft.core.BlockPos.containing(searchBox.minX, searchBox.minY, searchBox.minZ),
                    net.minecraft.core.BlockPos.containing(searchBox.maxX, searchBox.maxY, searchBox.maxZ));

                for (net.minecraft.core.BlockPos pos : blocksInRange) {
                    net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(pos);
                    if (be != null && propellerBearingClass != null && propellerBearingClass.isInstance(be)) {
                        double thrust = readPropellerValue(be, getThrustMethod);
                        double rpm = readPropellerValue(be, getRPMMethod);
                        if (thrust > maxThrust) maxThrust = thrust;
                        if (rpm > maxRPM) maxRPM = rpm;
                    }
                }
            }

            if (maxThrust <= 0 && maxRPM <= 0) return result;

            // Worked example: a thrust of 0.6 and an RPM of 64 give (0.6 + 0.64) / 2 = 0.62. Any
            // sum of 2 or more saturates at 1.0.
            double normalizedIntensity = Math.min((maxThrust + maxRPM * 0.01) / 2.0, 1.0);

            // The int cast truncates toward zero before the range clamp is applied.
            int vibrationA = (int) (normalizedIntensity * AeronauticsCompatConfig.engineVibrationStrengthA());
            int vibrationB = (int) (normalizedIntensity * AeronauticsCompatConfig.engineVibrationStrengthB());

            vibrationA = clampToRange(vibrationA, AeronauticsCompatConfig.engineVibrationMinStrength(), AeronauticsCompatConfig.engineVibrationMaxStrength());
            vibrationB = clampToRange(vibrationB, AeronauticsCompatConfig.engineVibrationMinStrength(), AeronauticsCompatConfig.engineVibrationMaxStrength());

            result[0] = vibrationA;
            result[1] = vibrationB;

        } catch (Exception e) {}
        return result;
    }

    /**
     * Only logs when a contraption entity appears within 64 blocks on the client side. It sends
     * nothing to the device and changes no tracking state.
     */
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!ModPresenceHelper.isAeronauticsFunctional()) return;
        if (!AeronauticsCompatConfig.enableAeronauticsIntegration()) return;
        if (!event.getLevel().isClientSide()) return;
        
        try {
            net.minecraft.world.entity.Entity entity = event.getEntity();
            
            if (!isContraptionEntity(entity)) return;

            final net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc.player == null) return;

            double dist = entity.distanceTo(mc.player);
            if (dist > 64.0) return;
            
            boolean isAero = isAeronauticsContraption(entity);
            IxteVanNeoForge.getLogger().info("AeronauticsIntegration: Contraption entity spawned nearby (Aeronautics={})", isAero);
        } catch (Exception e) {
            IxteVanNeoForge.getLogger().warn("AeronauticsIntegration: Error in onEntityJoinLevel", e);
        }
    }

    /**
     * One leaving entity can trigger up to three pulses: balloon, structural and crash. The crash
     * pulse fires only when the player has no vehicle or the leaving entity was the player's
     * vehicle.
     */
    public void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (!ModPresenceHelper.isAeronauticsFunctional()) return;
        if (!AeronauticsCompatConfig.enableAeronauticsIntegration()) return;
        if (!event.getLevel().isClientSide()) return;
        
        try {
            net.minecraft.world.entity.Entity entity = event.getEntity();

            if (AeronauticsCompatConfig.enableBalloonFeedback() && isBalloonEntity(entity)) {
                onBalloonDamage(event);
            }

            if (AeronauticsCompatConfig.enableStructuralFeedback() && isAeronauticsContraption(entity)) {
                onStructuralDamage(event);
            }

            if (isAeronauticsContraption(entity)) {
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                if (mc.player != null) {
                    net.minecraft.world.entity.Entity currentVehicle = mc.player.getVehicle();
                    if (currentVehicle == null || currentVehicle == entity) {
                        DeviceManager device = DeviceManager.getInstance();
                        if (device.getState() == ConnectionState.CONNECTED) {
                            sendCrashPulse(device);
                        }
                    }
                }
            }
        } catch (Exception e) {
            IxteVanNeoForge.getLogger().warn("AeronauticsIntegration: Error in onEntityLeaveLevel", e);
        }
    }
    
    /**
     * The cooldown timestamp is taken before the distance and device checks. A distant or
     * disconnected event therefore still starts the 1000 ms window.
     */
    private void onBalloonDamage(EntityLeaveLevelEvent event) {
        try {
            long now = System.currentTimeMillis();
            if (now - lastBalloonDamageTime < BALLOON_DAMAGE_COOLDOWN_MS) return;
            lastBalloonDamageTime = now;
            
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc.player == null) return;
            
            net.minecraft.world.entity.Entity entity = event.getEntity();
            double dist = entity.distanceTo(mc.player);
            if (dist > 64.0) return;
            
            DeviceManager device = DeviceManager.getInstance();
            if (device.getState() != ConnectionState.CONNECTED) return;

            boolean isDamaged = false;
            try {
                initReflection();
                if (isDamagedMethod != null && balloonBlockClass != null && balloonBlockClass.isInstance(entity)) {
                    isDamaged = (Boolean) isDamagedMethod.invoke(entity);
                }
            } catch (Exception ignored) {}
            
            // The configured strengths pass through clampToRange and are then capped by the game
            // limit. An 800 ms pulse is sent only if either channel ends up positive.
            int strengthA = clampToRange(AeronauticsCompatConfig.balloonStrengthA(), 
                AeronauticsCompatConfig.balloonMinStrength(), AeronauticsCompatConfig.balloonMaxStrength());
            int strengthB = clampToRange(AeronauticsCompatConfig.balloonStrengthB(), 
                AeronauticsCompatConfig.balloonMinStrength(), AeronauticsCompatConfig.balloonMaxStrength());
            
            strengthA = Math.min(strengthA, device.getGameLimit());
            strengthB = Math.min(strengthB, device.getGameLimit());
            
            if (strengthA > 0 || strengthB > 0) {
                device.sendPulse(strengthA, strengthB, 800);
                IxteVanNeoForge.getLogger().info("AeronauticsIntegration: Balloon damage pulse A={}, B={}", strengthA, strengthB);
            }
            
        } catch (Exception e) {
            IxteVanNeoForge.getLogger().warn("AeronauticsIntegration: Error in onBalloonDamage", e);
        }
    }
    
    /**
     * Follows the same pattern as the balloon pulse, with an 800 ms cooldown and a 400 ms pulse.
     */
    private void onStructuralDamage(EntityLeaveLevelEvent event) {
        try {
            long now = System.currentTimeMillis();
            if (now - lastStructuralDamageTime < STRUCTURAL_DAMAGE_COOLDOWN_MS) return;
            lastStructuralDamageTime = now;
            
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc.player == null) return;
            
            net.minecraft.world.entity.Entity entity = event.getEntity();
            double dist = entity.distanceTo(mc.player);
            if (dist > 64.0) return;
            
            DeviceManager device = DeviceManager.getInstance();
            if (device.getState() != ConnectionState.CONNECTED) return;
            
            int strengthA = clampToRange(AeronauticsCompatConfig.structuralStrengthA(), 
                AeronauticsCompatConfig.structuralMinStrength(), AeronauticsCompatConfig.structuralMaxStrength());
            int strengthB = clampToRange(AeronauticsCompatConfig.structuralStrengthB(), 
                AeronauticsCompatConfig.structuralMinStrength(), AeronauticsCompatConfig.structuralMaxStrength());
            
            strengthA = Math.min(strengthA, device.getGameLimit());
            strengthB = Math.min(strengthB, device.getGameLimit());
            
            if (strengthA > 0 || strengthB > 0) {
                device.sendPulse(strengthA, strengthB, 400);
                IxteVanNeoForge.getLogger().info("AeronauticsIntegration: Structural damage pulse A={}, B={}", strengthA, strengthB);
            }
            
        } catch (Exception e) {
            IxteVanNeoForge.getLogger().warn("AeronauticsIntegration: Error in onStructuralDamage", e);
        }
    }
    
    /**
     * Uses the collision minimum and maximum as its range and sends a 1500 ms pulse. Unlike the
     * balloon and structural pulses, it has no cooldown.
     */
    private void sendCrashPulse(DeviceManager device) {
        try {
            int strengthA = clampToRange(AeronauticsCompatConfig.crashStrengthA(), 
                AeronauticsCompatConfig.collisionMinStrength(), AeronauticsCompatConfig.collisionMaxStrength());
            int strengthB = clampToRange(AeronauticsCompatConfig.crashStrengthB(), 
                AeronauticsCompatConfig.collisionMinStrength(), AeronauticsCompatConfig.collisionMaxStrength());
            
            strengthA = Math.min(strengthA, device.getGameLimit());
            strengthB = Math.min(strengthB, device.getGameLimit());
            
            if (strengthA > 0 || strengthB > 0) {
                device.sendPulse(strengthA, strengthB, 1500);
                IxteVanNeoForge.getLogger().info("AeronauticsIntegration: Crash pulse A={}, B={}", strengthA, strengthB);
            }
        } catch (Exception e) {
            IxteVanNeoForge.getLogger().warn("AeronauticsIntegration: Error in sendCrashPulse", e);
        }
    }
    
    /**
     * Returns {current, previous} yaw. Oriented contraptions supply both values from their public
     * fields. Any other entity uses getYRot with the stored previous value, which is then
     * replaced, so the previous value is NaN on the first call.
     */
    private float[] getContraptionYaw(net.minecraft.world.entity.Entity vehicle) {
        try {
            Class<?> orientedClass = Class.forName("com.simibubi.create.content.contraptions.OrientedContraptionEntity");
            if (orientedClass.isInstance(vehicle)) {
                java.lang.reflect.Field yawField = orientedClass.getField("yaw");
                java.lang.reflect.Field prevYawField = orientedClass.getField("prevYaw");
                float yaw = yawField.getFloat(vehicle);
                float prevYaw = prevYawField.getFloat(vehicle);
                return new float[]{yaw, prevYaw};
            }
        } catch (Exception ignored) {}

        float yaw = vehicle.getYRot();
        float prevYaw = previousVehicleYaw;
        previousVehicleYaw = yaw;
        return new float[]{yaw, prevYaw};
    }

    /**
     * The flag is set before the lookups, so they run once even if both fail. The helper lookup
     * and the extension method lookup run independently of each other.
     */
    private void initSableReflection() {
        if (sableReflectionInitialized) return;
        sableReflectionInitialized = true;

        try {
            Class<?> sableClass = Class.forName("dev.ryanhcode.sable.Sable");
            java.lang.reflect.Field helperField = sableClass.getField("HELPER");
            // HELPER is a static field, so it is read with a null target.
            sableHelper = helperField.get(null);

            getTrackingOrVehicleSubLevelMethod = sableHelper.getClass().getMethod("getTrackingOrVehicleSubLevel", net.minecraft.world.entity.Entity.class);
            IxteVanNeoForge.getLogger().info("AeronauticsIntegration: [Sable] getTrackingOrVehicleSubLevel found");

            getContainingClientMethod = sableHelper.getClass().getMethod("getContainingClient", net.minecraft.world.entity.Entity.class);
            IxteVanNeoForge.getLogger().info("AeronauticsIntegration: [Sable] getContainingClient found");

            IxteVanNeoForge.getLogger().info("AeronauticsIntegration: [Sable] velocity from stable ClientSubLevel logicalPose (device-speed)");
        } catch (Exception e) {
            IxteVanNeoForge.getLogger().warn("AeronauticsIntegration: [Sable] Not available: {}", e.getMessage());
        }

        try {
            Class<?> entityMovementExtClass = Class.forName("dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension");
            entityGetTrackingSubLevelMethod = entityMovementExtClass.getMethod("sable$getTrackingSubLevel");
            IxteVanNeoForge.getLogger().info("AeronauticsIntegration: [Sable] EntityMovementExtension found");
        } catch (Exception ignored) {}
    }

    /**
     * Tries the strategies in a fixed order, and the first non-null result wins: the helper's
     * tracking-or-vehicle lookup, then the player's own tracking method, then the sublevel
     * containing the vehicle, then the one containing the vehicle's own vehicle. An exception in
     * any strategy moves on to the next.
     */
    private Object getPlayerSubLevel(net.minecraft.world.entity.player.Player player) {
        if (sableHelper == null) return null;

        if (getTrackingOrVehicleSubLevelMethod != null) {
            try {
                Object subLevel = getTrackingOrVehicleSubLevelMethod.invoke(sableHelper, player);
                if (subLevel != null) return subLevel;
            } catch (Exception ignored) {}
        }

        if (entityGetTrackingSubLevelMethod != null) {
            try {
                Object subLevel = entityGetTrackingSubLevelMethod.invoke(player);
                if (subLevel != null) return subLevel;
            } catch (Exception ignored) {}
        }

        if (getContainingClientMethod != null) {
            net.minecraft.world.entity.Entity vehicle = player.getVehicle();
            if (vehicle != null) {
                try {
                    Object subLevel = getContainingClientMethod.invoke(sableHelper, vehicle);
                    if (subLevel != null) return subLevel;
                } catch (Exception ignored) {}

                if (vehicle.getVehicle() != null) {
                    try {
                        Object subLevel = getContainingClientMethod.invoke(sableHelper, vehicle.getVehicle());
                        if (subLevel != null) return subLevel;
                    } catch (Exception ignored) {}
                }
            }
        }

        return null;
    }

    /**
     * Reads logicalPose().position() through cached methods. A null pose, a position that is not a
     * JOML vector, or any reflective failure yields null, which the caller treats as having no
     * sample.
     */
    private net.minecraft.world.phys.Vec3 getSubLevelPoseWorldPos(Object subLevel) {
        if (subLevel == null) return null;
        try {
            if (subLevelLogicalPoseMethod == null) {
                subLevelLogicalPoseMethod = subLevel.getClass().getMethod("logicalPose");
            }
            Object pose = subLevelLogicalPoseMethod.invoke(subLevel);
            if (pose == null) return null;
            if (posePositionMethod == null) {
                posePositionMethod = pose.getClass().getMethod("position");
            }
            Object pos = posePositionMethod.invoke(pose);
            return jomlToMc(pos);
        } catch (Exception e) {
            return null;
        }
    }

    private net.minecraft.world.phys.Vec3 jomlToMc(Object result) {
        // Vector3d also implements Vector3dc, so the concrete class is read directly through its
        // fields. Any other implementation of the read-only interface is read through its
        // accessors.
        if (result instanceof org.joml.Vector3d v) {
            return new net.minecraft.world.phys.Vec3(v.x, v.y, v.z);
        }
        if (result instanceof org.joml.Vector3dc v) {
            return new net.minecraft.world.phys.Vec3(v.x(), v.y(), v.z());
        }
        return null;
    }
    
    /**
     * Loads the classes in sequence. The first missing class aborts the rest and leaves the later
     * fields null, and the Levitating lookup has its own catch so its absence is tolerated. The
     * flag is set on every path so the lookup never repeats.
     */
    private void initReflection() {
        if (reflectionInitialized) return;
        
        try {
            IxteVanNeoForge.getLogger().info("AeronauticsIntegration: Initializing reflection...");
            
            contraptionEntityClass = Class.forName(
                "com.simibubi.create.content.contraptions.AbstractContraptionEntity");
            IxteVanNeoForge.getLogger().info("AeronauticsIntegration: Loaded AbstractContraptionEntity");
            
            aeronauticsContraptionClass = Class.forName(
                "dev.eriksonn.aeronautics.content.blocks.propeller.bearing.contraption.PropellerBearingContraptionEntity");
            IxteVanNeoForge.getLogger().info("AeronauticsIntegration: Loaded PropellerBearingContraptionEntity");
            
            propellerBearingClass = Class.forName(
                "dev.eriksonn.aeronautics.content.blocks.propeller.bearing.propeller_bearing.PropellerBearingBlockEntity");
            IxteVanNeoForge.getLogger().info("AeronauticsIntegration: Loaded PropellerBearingBlockEntity");
            
            // When no getRPM method exists, getSpeed is used as the RPM source instead.
            getThrustMethod = findMethod(propellerBearingClass, "getThrust");
            getRPMMethod = findMethod(propellerBearingClass, "getRPM");
            if (getRPMMethod == null) {
                getRPMMethod = findMethod(propellerBearingClass, "getSpeed");
            }
            IxteVanNeoForge.getLogger().info("AeronauticsIntegration: getThrust={}, getRPM={}", 
                getThrustMethod != null, getRPMMethod != null);
            
            balloonBlockClass = Class.forName(
                "dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.Balloon");
            isDamagedMethod = findMethod(balloonBlockClass, "isDamaged");
            getLiftMethod = findMethod(balloonBlockClass, "getLift");
            IxteVanNeoForge.getLogger().info("AeronauticsIntegration: Balloon loaded, isDamaged={}, getLift={}", 
                isDamagedMethod != null, getLiftMethod != null);
            
            hotAirBurnerClass = Class.forName(
                "dev.eriksonn.aeronautics.content.blocks.hot_air.hot_air_burner.HotAirBurnerBlockEntity");
            // When no isBurning method exists, canOutputGas is used instead.
            isBurningMethod = findMethod(hotAirBurnerClass, "isBurning");
            if (isBurningMethod == null) {
                isBurningMethod = findMethod(hotAirBurnerClass, "canOutputGas");
            }
            IxteVanNeoForge.getLogger().info("AeronauticsIntegration: HotAirBurner loaded, isBurning={}", 
                isBurningMethod != null);
            
            try {
                levitatingInterface = Class.forName(
                    "dev.eriksonn.aeronautics.content.components.Levitating");
                isLevitatingMethod = findMethod(levitatingInterface, "isLevitating");
                getLiftIntensityMethod = findMethod(levitatingInterface, "getLiftIntensity");
                // A class instead of an interface only triggers a warning, because isInstance
                // checks in isLevitating work either way.
                if (!levitatingInterface.isInterface()) {
                    IxteVanNeoForge.getLogger().warn("AeronauticsIntegration: Levitating is not an interface (found: {}), isLevitating checks will be limited", levitatingInterface.getSimpleName());
                }
                IxteVanNeoForge.getLogger().info("AeronauticsIntegration: Levitating loaded, isLevitating={}, getLiftIntensity={}", 
                    isLevitatingMethod != null, getLiftIntensityMethod != null);
            } catch (ClassNotFoundException e) {
                IxteVanNeoForge.getLogger().warn("AeronauticsIntegration: Levitating not found, skipping");
            }
            
            reflectionInitialized = true;
            IxteVanNeoForge.getLogger().info("AeronauticsIntegration: Reflection initialized successfully");
            
        } catch (ClassNotFoundException e) {
            IxteVanNeoForge.getLogger().warn("AeronauticsIntegration: Class not found: {}", e.getMessage());
            reflectionInitialized = true;
        } catch (Exception e) {
            IxteVanNeoForge.getLogger().warn("AeronauticsIntegration: Error initializing reflection", e);
            reflectionInitialized = true;
        }
    }
    
    /**
     * Finds only zero-argument methods. It first searches public methods, including inherited
     * ones, then methods declared directly on the class at any access level. It returns null when
     * neither search finds the name.
     */
    private Method findMethod(Class<?> clazz, String methodName) {
        try {
            Method m = clazz.getMethod(methodName);
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException e) {
            try {
                Method m = clazz.getDeclaredMethod(methodName);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
                return null;
            }
        }
    }
    
    /**
     * Matches by package prefix of the runtime class name, so it needs no reflection setup.
     */
    private boolean isAeronauticsEntity(net.minecraft.world.entity.Entity entity) {
        String className = entity.getClass().getName();
        return className.startsWith("dev.eriksonn.aeronautics");
    }
    
    /**
     * Returns false whenever the contraption class could not be loaded.
     */
    private boolean isContraptionEntity(net.minecraft.world.entity.Entity entity) {
        try {
            initReflection();
            if (contraptionEntityClass == null) return false;
            return contraptionEntityClass.isInstance(entity);
        } catch (Exception e) {
            return false;
        }
    }
    
    private boolean isAeronauticsContraption(net.minecraft.world.entity.Entity entity) {
        try {
            initReflection();
            if (aeronauticsContraptionClass == null) return false;
            return aeronauticsContraptionClass.isInstance(entity);
        } catch (Exception e) {
            return false;
        }
    }
    
    private boolean isBalloonEntity(net.minecraft.world.entity.Entity entity) {
        return false;
    }
    
    /**
     * Returns false when the type or method is missing, the entity does not match, or the call
     * fails. A true result needs the entity to implement the type and report itself as levitating.
     */
    private boolean isLevitating(net.minecraft.world.entity.Entity entity) {
        try {
            initReflection();
            if (levitatingInterface == null || isLevitatingMethod == null) return false;

            if (!levitatingInterface.isInstance(entity)) return false;
            return (Boolean) isLevitatingMethod.invoke(entity);
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Only propeller contraption entities qualify. The method is looked up on every call, and a
     * result that is not a BlockEntity, or any failure, yields null, with failures logged at debug
     * level.
     */
    private net.minecraft.world.level.block.entity.BlockEntity getBearingEntity(net.minecraft.world.entity.Entity contraptionEntity) {
        try {
            initReflection();
            if (aeronauticsContraptionClass == null) return null;
            if (!aeronauticsContraptionClass.isInstance(contraptionEntity)) return null;

            Method getBearingEntityMethod = aeronauticsContraptionClass.getMethod("getBearingEntity");
            getBearingEntityMethod.setAccessible(true);
            Object result = getBearingEntityMethod.invoke(contraptionEntity);
            if (!(result instanceof net.minecraft.world.level.block.entity.BlockEntity)) return null;
            return (net.minecraft.world.level.block.entity.BlockEntity) result;
        } catch (Exception e) {
            IxteVanNeoForge.getLogger().debug("AeronauticsIntegration: getBearingEntity failed: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * Accepts any Number result and widens it to double. A null method, a non-numeric result or a
     * failed call all give 0, which never raises the maxima in calculateEngineVibration.
     */
    private double readPropellerValue(net.minecraft.world.level.block.entity.BlockEntity be, Method method) {
        if (method == null) return 0;
        try {
            Object result = method.invoke(be);
            if (!(result instanceof Number)) return 0;
            return ((Number) result).doubleValue();
        } catch (Exception e) {
            return 0;
        }
    }
    
    // Values below the minimum are dropped to zero rather than raised to the minimum
    private int clampToRange(int value, int min, int max) {
        // Worked example with a minimum of 3 and a maximum of 20: an input of 2 gives 0, 10 gives
        // 10, and 25 gives 20.
        if (value < min) return 0;
        return Math.min(value, max);
    }
}
