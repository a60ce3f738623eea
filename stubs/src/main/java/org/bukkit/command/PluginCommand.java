/* Stand-in of the Bukkit server API (see README): only what FogToolsPlugin calls, written from its calls. */
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command that plugin.yml declares, handed on to the executor and tab completer that its plug-in sets. */
public final class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(Plugin owner) {
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Runs the executor; a disabled plug-in, or one that set no executor, runs nothing. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled() || executor == null) {
            sender.sendMessage("Command '" + label + "' cannot run: its plug-in is disabled or set no executor");
            return false;
        }
        return executor.onCommand(sender, this, label, args);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null || !owner.isEnabled() ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
