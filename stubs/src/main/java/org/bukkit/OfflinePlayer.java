// Stand-in for Bukkit's OfflinePlayer (no registry here serves the API).
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();
}
