// Stand-in for Bukkit's ServicePriority (no registry here serves the API).
package org.bukkit.plugin;

public enum ServicePriority {
    Normal
}
