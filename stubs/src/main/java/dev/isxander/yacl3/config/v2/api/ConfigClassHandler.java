/* Stand-in for YACL 3 (YetAnotherConfigLib, not the real library): only what the mod calls. */
package dev.isxander.yacl3.config.v2.api;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;

public class ConfigClassHandler<T> {
    private final Class<T> configClass;
    private final T instance;
    private final T defaults;
    private ConfigSerializer<T> serializer;

    private ConfigClassHandler(Class<T> configClass) {
        this.configClass = configClass;
        this.instance = newInstance();
        this.defaults = newInstance();
    }

    public static <T> Builder<T> createBuilder(Class<T> configClass) { return new Builder<>(configClass); }

    public T instance() { return instance; }
    public T defaults() { return defaults; }

    /** 所有 @SerialEntry 字段。 */
    public List<Field> fields() {
        List<Field> fields = new ArrayList<>();
        for (Field f : configClass.getFields()) {
            if (f.isAnnotationPresent(SerialEntry.class) && !Modifier.isStatic(f.getModifiers())) fields.add(f);
        }
        return fields;
    }

    public boolean load() { serializer.load(); return true; }
    public void save() { serializer.save(); }

    private T newInstance() {
        try {
            return configClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Config class needs a no-arg constructor: " + configClass, e);
        }
    }

    public static class Builder<T> {
        private final Class<T> configClass;
        private Function<ConfigClassHandler<T>, ConfigSerializer<T>> serializer;

        Builder(Class<T> configClass) { this.configClass = configClass; }

        /**
         * This stub ignores the id; YACL requires one to build the handler.
         */
        public Builder<T> id(ResourceLocation id) { return this; }
        public Builder<T> serializer(Function<ConfigClassHandler<T>, ConfigSerializer<T>> serializer) { this.serializer = serializer; return this; }

        public ConfigClassHandler<T> build() {
            ConfigClassHandler<T> handler = new ConfigClassHandler<>(configClass);
            handler.serializer = serializer.apply(handler);
            return handler;
        }
    }
}
