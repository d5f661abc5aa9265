/* Stand-in for YACL 3 (YetAnotherConfigLib, not the real library): only what the mod calls. */
package dev.isxander.yacl3.api.controller;

public interface ControllerBuilder<T> {
    /** 替身界面用：值在输入框里显示的文字。 */
    default String format(T value) { return String.valueOf(value); }

    /** 替身界面用：控件接受的值（数值控件保持在给定范围内，滑块另按步长取整）。 */
    default T constrain(T value) { return value; }

    /** 按步长（0 = 不取整）从 min 起取整，再限制到 [min, max]。 */
    static double fit(double value, double min, double max, double step) {
        double v = step > 0 ? min + Math.round((value - min) / step) * step : value;
        return Math.max(min, Math.min(max, v));
    }
}
