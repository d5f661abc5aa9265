/* Stand-in for YACL 3 (YetAnotherConfigLib, not the real library): only what the mod calls. */
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;

public class IntegerFieldControllerBuilder implements ControllerBuilder<Integer> {
    private int min = Integer.MIN_VALUE, max = Integer.MAX_VALUE;

    public static IntegerFieldControllerBuilder create(Option<Integer> option) { return new IntegerFieldControllerBuilder(); }

    public IntegerFieldControllerBuilder range(Integer min, Integer max) { this.min = min; this.max = max; return this; }

    @Override public Integer constrain(Integer value) { return (int) ControllerBuilder.fit(value, min, max, 0); }
}
