/* Stand-in for YACL 3 (YetAnotherConfigLib, not the real library): only what the mod calls. */
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;

public class IntegerSliderControllerBuilder implements ControllerBuilder<Integer> {
    public int min, max, step = 1;

    private IntegerSliderControllerBuilder() {}

    public static IntegerSliderControllerBuilder create(Option<Integer> option) { return new IntegerSliderControllerBuilder(); }

    public IntegerSliderControllerBuilder range(Integer min, Integer max) { this.min = min; this.max = max; return this; }
    public IntegerSliderControllerBuilder step(Integer step) { this.step = step; return this; }
}
