// Stand-in for Bukkit's TabExecutor (no registry here serves the API).
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
