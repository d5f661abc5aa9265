/* Stand-in for YACL 3 (YetAnotherConfigLib, not the real library): only what the mod calls. */
package dev.isxander.yacl3.config.v2.api.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.isxander.yacl3.config.v2.api.ConfigClassHandler;
import dev.isxander.yacl3.config.v2.api.ConfigSerializer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.UnaryOperator;

/** 把 @SerialEntry 字段读写为 JSON 文件（用给定的 Gson 类型适配器）。 */
public class GsonConfigSerializerBuilder<T> {
    private final ConfigClassHandler<T> handler;
    private Path path;
    /**
     * This stub starts with pretty printing only, whereas YACL's serializer also adds its own
     * adapters for game types such as text components.
     */
    private GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();

    private GsonConfigSerializerBuilder(ConfigClassHandler<T> handler) { this.handler = handler; }

    public static <T> GsonConfigSerializerBuilder<T> create(ConfigClassHandler<T> handler) { return new GsonConfigSerializerBuilder<>(handler); }

    public GsonConfigSerializerBuilder<T> setPath(Path path) { this.path = path; return this; }

    public GsonConfigSerializerBuilder<T> appendGsonBuilder(UnaryOperator<GsonBuilder> op) {
        this.gsonBuilder = op.apply(gsonBuilder);
        return this;
    }

    public ConfigSerializer<T> build() {
        Gson gson = gsonBuilder.create();
        Path file = path;
        return new ConfigSerializer<>(handler) {
            @Override
            public void save() {
                JsonObject json = new JsonObject();
                try {
                    for (Field f : config.fields()) {
                        // This stub always uses the field name as the key; YACL's @SerialEntry can
                        // give a different name.
                        json.add(f.getName(), gson.toJsonTree(f.get(config.instance()), f.getGenericType()));
                    }
                    if (file.getParent() != null) Files.createDirectories(file.getParent());
                    Files.writeString(file, gson.toJson(json));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void load() {
                if (!Files.exists(file)) {
                    save();
                    return;
                }
                try {
                    JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                    for (Field f : config.fields()) {
                        JsonElement value = json.get(f.getName());
                        if (value != null) f.set(config.instance(), gson.fromJson(value, f.getGenericType()));
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}
