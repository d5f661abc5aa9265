/* Stand-in for Brigadier (not the real library): literal command trees only. */
package com.mojang.brigadier.context;

public class CommandContext<S> {
}
