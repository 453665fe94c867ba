// Stand-in for Bukkit's CommandSender (no registry here serves the API): a player or the console.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
