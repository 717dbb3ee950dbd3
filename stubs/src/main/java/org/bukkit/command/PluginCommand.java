// Stand-in for the Bukkit API (org.bukkit.command.PluginCommand): only the members AntiCheat calls.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) { super(name); this.owningPlugin = owner; }

    /** Runs the executor; when it returns false (or there is none) the usage is sent, like a server. */
    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws CommandException here and then tests permission; this stub does neither.
        if (!owningPlugin.isEnabled()) throw new IllegalStateException("Cannot execute command '" + label + "' in plugin " + owningPlugin.getName() + " - plugin is disabled.");
        // No executor means false here; Bukkit uses the owning plugin instead.
        boolean ok = executor != null && executor.onCommand(sender, this, label, args);
        if (!ok && !getUsage().isEmpty()) for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        return ok;
    }

    @Override public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> out = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return out == null ? List.of() : out;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public CommandExecutor getExecutor() { return executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public Plugin getPlugin() { return owningPlugin; }
}
