/* Stand-in for YACL 3 (YetAnotherConfigLib, not the real library): only what the mod calls. */
package dev.isxander.yacl3.platform;

import java.nio.file.Path;

public class YACLPlatform {
    /** 游戏目录（工作目录）下的 config。 */
    public static Path getConfigDir() { return Path.of("config"); }
}
