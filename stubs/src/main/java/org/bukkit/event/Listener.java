// Stand-in for Bukkit's Listener (no registry here serves the API).
package org.bukkit.event;

public interface Listener {
}
