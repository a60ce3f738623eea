/* Stand-in of the Bukkit server API (see README): only what FogToolsPlugin calls, written from its calls. */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    /** args holds every word typed after the label, the last one being the word to complete. */
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
