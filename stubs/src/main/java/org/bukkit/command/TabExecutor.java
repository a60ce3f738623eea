/* Stand-in of the Bukkit server API (see README): only what FogToolsPlugin calls, written from its calls. */
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
