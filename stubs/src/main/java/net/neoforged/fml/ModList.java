/* Stand-in for NeoForge (not the real loader): only what the mod and the stand-in host call. Events extend the real bus's Event. */
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.neoforgespi.language.IModInfo;

/** 宿主启动时给出的模组清单。 */
public class ModList {
    private static ModList instance = new ModList(List.of());
    private final List<IModInfo> mods;

    private ModList(List<IModInfo> mods) { this.mods = mods; }

    public static ModList get() { return instance; }

    /** 宿主替身：设置已加载的模组 id。 */
    public static void setLoaded(List<String> modIds) {
        List<IModInfo> mods = new ArrayList<>();
        for (String id : modIds) mods.add(new Info(id, id, "1.0.0"));
        instance = new ModList(List.copyOf(mods));
    }

    public List<IModInfo> getMods() { return mods; }

    public boolean isLoaded(String modId) {
        return mods.stream().anyMatch(m -> m.getModId().equals(modId));
    }

    private record Info(String getModId, String getDisplayName, String getVersion) implements IModInfo {}
}
