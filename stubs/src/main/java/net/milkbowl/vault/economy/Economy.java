// Stand-in for Vault's Economy (no registry here serves it): the members that an economy of the
// plug-in implements.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {

    boolean hasAccount(OfflinePlayer player);

    boolean createPlayerAccount(OfflinePlayer player);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
