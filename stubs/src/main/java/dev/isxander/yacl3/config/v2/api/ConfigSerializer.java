/* Stand-in for YACL 3 (YetAnotherConfigLib, not the real library): only what the mod calls. */
package dev.isxander.yacl3.config.v2.api;

public abstract class ConfigSerializer<T> {
    protected final ConfigClassHandler<T> config;
    protected ConfigSerializer(ConfigClassHandler<T> config) { this.config = config; }
    public abstract void save();
    public abstract void load();
}
