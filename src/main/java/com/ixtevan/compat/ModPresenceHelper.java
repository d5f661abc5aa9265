/*
 * Reports whether the Create, Aeronautics, Sable and Create Deep Seas mods are present. It asks
 * NeoForge's ModList for known mod ids first, and falls back to an exact display-name match across
 * all loaded mods. Each answer is stored in a nullable static Boolean, so the lookup and its log
 * line run only on the first call. resetCache sets them back to null so the next calls look again.
 * isAeronauticsFunctional combines the Aeronautics and Sable checks.
 */
package com.ixtevan.compat;

import java.util.Locale;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModPresenceHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger("IxteVanModPresence");
    private static Boolean createLoaded = null;//cached detection results, null until first checked
    private static Boolean aeronauticsLoaded = null;
    private static Boolean sableLoaded = null;
    private static Boolean deepSeasLoaded = null;

    public static boolean isCreateLoaded() {
        // A mod-id hit is cached as true straight away. Otherwise the display-name scan's result,
        // true or false, is cached, so a miss is not retried until resetCache.
        if (createLoaded == null) {
            if (ModList.get().isLoaded("create")) {
                createLoaded = true;
                LOGGER.info("[ModPresence] Create detected via modId 'create'");
            } else {
                // Matching ignores case and surrounding spaces but is otherwise exact, so a
                // display name such as "Create Addon" does not count as Create.
                createLoaded = matchByExactDisplayName("Create", "机械动力");
                LOGGER.info("[ModPresence] Create detected: {} (via display name fallback)", createLoaded);
            }
        }
        return createLoaded;
    }

    public static boolean isAeronauticsLoaded() {
        if (aeronauticsLoaded == null) {
            // Any one of these four ids is enough, and the OR chain stops at the first id that is
            // loaded.
            if (ModList.get().isLoaded("create_aeronautics") || ModList.get().isLoaded("aeronautics")
                    || ModList.get().isLoaded("create-aeronautics") || ModList.get().isLoaded("createaeronautics")) {
                aeronauticsLoaded = true;
                LOGGER.info("[ModPresence] Aeronautics detected via modId");
            } else {
                aeronauticsLoaded = matchByExactDisplayName("Create Aeronautics", "Aeronautics", "航空学");
                LOGGER.info("[ModPresence] Aeronautics detected: {} (via display name fallback)", aeronauticsLoaded);
            }
        }
        return aeronauticsLoaded;
    }

    public static boolean isSableLoaded() {
        if (sableLoaded == null) {
            if (ModList.get().isLoaded("sable")) {
                sableLoaded = true;
                LOGGER.info("[ModPresence] Sable detected via modId 'sable'");
            } else {
                sableLoaded = matchByExactDisplayName("Sable");
                LOGGER.info("[ModPresence] Sable detected: {} (via display name fallback)", sableLoaded);
            }
        }
        return sableLoaded;
    }

    /**
     * Both must be present, so Aeronautics without Sable gives false. Because && short-circuits,
     * Sable is not checked or cached when Aeronautics is absent.
     */
    public static boolean isAeronauticsFunctional() {
        return isAeronauticsLoaded() && isSableLoaded();
    }

    public static boolean isDeepSeasLoaded() {
        if (deepSeasLoaded == null) {
            if (ModList.get().isLoaded("create_submarine") || ModList.get().isLoaded("create_deep_seas")
                    || ModList.get().isLoaded("createdeepseas") || ModList.get().isLoaded("create-deep-seas")) {
                deepSeasLoaded = true;
                LOGGER.info("[ModPresence] Create Deep Seas detected via modId");
            } else {
                deepSeasLoaded = matchByExactDisplayName("Create Deep Seas", "Create: Deep Seas", "Create DeepSeas");
                LOGGER.info("[ModPresence] Create Deep Seas detected: {} (via display name fallback)", deepSeasLoaded);
            }
        }
        return deepSeasLoaded;
    }

    /**
     * Returns true at the first mod whose normalised display name equals any normalised target,
     * and logs that mod's id and name. Example: a display name " CREATE " becomes "create", which
     * equals the target "Create" after lowercasing.
     */
    private static boolean matchByExactDisplayName(String... exactNames) {
        // Returns false for empty input without scanning the mod list.
        if (exactNames == null || exactNames.length == 0) {
            return false;
        }
        String[] lowerTargets = new String[exactNames.length];
        for (int i = 0; i < exactNames.length; i++) {
            // Targets are normalised once, before the loop over mods. Locale.ROOT keeps
            // lowercasing the same whatever the default locale is.
            lowerTargets[i] = exactNames[i].toLowerCase(Locale.ROOT).trim();
        }
        for (IModInfo modInfo : ModList.get().getMods()) {
            // A null display name is replaced before lowercasing so the call does not dereference
            // null.
            String name = modInfo.getDisplayName() == null ? "" : modInfo.getDisplayName().toLowerCase(Locale.ROOT).trim();
            for (String target : lowerTargets) {
                if (name.equals(target)) {
                    LOGGER.info("[ModPresence] Exact name match hit: modId='{}' displayName='{}'", modInfo.getModId(), modInfo.getDisplayName());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * After this, the next call to each is* method repeats its lookup and logs again.
     */
    public static void resetCache() {
        createLoaded = null;
        aeronauticsLoaded = null;
        sableLoaded = null;
        deepSeasLoaded = null;
    }
}
