/* Stand-in for YACL 3 (YetAnotherConfigLib, not the real library): only what the mod calls. */
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;

public class FloatSliderControllerBuilder implements ControllerBuilder<Float> {
    /**
     * When range and step are left unset, this stub puts no limits on the value; YACL requires
     * both.
     */
    private float min = -Float.MAX_VALUE, max = Float.MAX_VALUE, step;

    public static FloatSliderControllerBuilder create(Option<Float> option) { return new FloatSliderControllerBuilder(); }

    public FloatSliderControllerBuilder range(Float min, Float max) { this.min = min; this.max = max; return this; }
    public FloatSliderControllerBuilder step(Float step) { this.step = step; return this; }

    @Override public Float constrain(Float value) { return (float) ControllerBuilder.fit(value, min, max, step); }
}
