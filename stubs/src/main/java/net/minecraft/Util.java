/* Stand-in for Minecraft (not the real game): only what the mod and the stand-in host call. */
package net.minecraft;

import java.io.File;
import java.net.URI;

public class Util {
    public static OS getPlatform() { return OS.INSTANCE; }

    /** 宿主替身：不真正打开，只打印要打开的目标。 */
    public static class OS {
        static final OS INSTANCE = new OS();
        public void openFile(File file) { System.out.println("[open] " + file.getAbsolutePath()); }
        public void openUri(URI uri) { System.out.println("[open] " + uri); }
    }
}
