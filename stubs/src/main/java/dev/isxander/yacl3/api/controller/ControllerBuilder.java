/* Stand-in for YACL 3 (YetAnotherConfigLib, not the real library): only what the mod calls. */
package dev.isxander.yacl3.api.controller;

public interface ControllerBuilder<T> {
    /** 替身界面用：值在输入框里显示的文字。 */
    default String format(T value) { return String.valueOf(value); }
}
