// Stand-in for Bukkit's Cancellable (no registry here serves the API).
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
