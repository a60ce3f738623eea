/* Stand-in of the Bukkit server API (see README): only what FogToolsPlugin calls, written from its calls. */
package org.bukkit.command;

public interface CommandExecutor {

    /** Returns false to have the command's usage shown. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
