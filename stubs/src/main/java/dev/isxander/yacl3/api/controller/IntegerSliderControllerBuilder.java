/* Stand-in for YACL 3 (YetAnotherConfigLib, not the real library): only what the mod calls. */
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;

public class IntegerSliderControllerBuilder implements ControllerBuilder<Integer> {
    /**
     * When range and step are left unset, this stub puts no limits on the value; YACL requires
     * both.
     */
    private int min = Integer.MIN_VALUE, max = Integer.MAX_VALUE, step;

    public static IntegerSliderControllerBuilder create(Option<Integer> option) { return new IntegerSliderControllerBuilder(); }

    public IntegerSliderControllerBuilder range(Integer min, Integer max) { this.min = min; this.max = max; return this; }
    public IntegerSliderControllerBuilder step(Integer step) { this.step = step; return this; }

    @Override public Integer constrain(Integer value) { return (int) Math.round(ControllerBuilder.fit(value, min, max, step)); }
}
