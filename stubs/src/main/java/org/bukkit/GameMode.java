// Stand-in for Bukkit's GameMode (no registry here serves the API).
package org.bukkit;

public enum GameMode {
    SURVIVAL,
    ADVENTURE,
    SPECTATOR
}
