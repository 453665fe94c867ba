/*
 * Backs Vault's Economy with one SQLite connection, opened in the constructor and held until
 * close. The constructor creates the accounts table when it is missing, and each method then runs
 * its own prepared statements keyed by the player's UUID string. SQL failures inside methods are
 * logged at SEVERE and turned into false or a FAILURE response. Only the constructor throws, so
 * its caller can carry on without the economy when data.db cannot be opened, as LifecycleTest
 * shows.
 */
package it.belmedor.maxPillars.vault;

import it.belmedor.maxPillars.MaxPillars;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

/**
 * The Star economy that Vault serves. Balances are kept in the SQLite database data.db in the
 * plugin's data folder, one row per player UUID.
 */
public class StarCurrency implements Economy {

    private final MaxPillars plugin;
    private final Connection connection;

    public StarCurrency(MaxPillars plugin) throws SQLException {
        this.plugin = plugin;
        this.connection = DriverManager.getConnection("jdbc:sqlite:" + new File(plugin.getDataFolder(), "data.db").getAbsolutePath());
        try (Statement statement = connection.createStatement()) {
            // uuid is the primary key, so a player has at most one row, and a row inserted without
            // a balance starts at 0.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS accounts (uuid TEXT PRIMARY KEY, balance REAL NOT NULL DEFAULT 0)");
        }
    }

    @Override
    public boolean hasAccount(OfflinePlayer player) {
        try (PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM accounts WHERE uuid = ?")) {
            statement.setString(1, player.getUniqueId().toString());
            try (ResultSet result = statement.executeQuery()) {
                // Any row means the account exists; the selected constant is never read.
                return result.next();
            }
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not read the account of " + player.getName(), exception);
            return false;
        }
    }

    /** A new account starts at 0; false when the player already has one or it cannot be written. */
    @Override
    public boolean createPlayerAccount(OfflinePlayer player) {
        // OR IGNORE turns a duplicate uuid into zero changed rows instead of an error, so the
        // comparison below gives false for an existing account. LifecycleTest logs Alice in twice
        // and still finds a single balance of 0.0.
        try (PreparedStatement statement = connection.prepareStatement("INSERT OR IGNORE INTO accounts (uuid, balance) VALUES (?, 0)")) {
            statement.setString(1, player.getUniqueId().toString());
            return statement.executeUpdate() == 1;
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not create the account of " + player.getName(), exception);
            return false;
        }
    }

    /** Adds the amount to the balance, opening the account if it is missing. */
    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        String uuid = player.getUniqueId().toString();
        // For a new uuid the row is inserted with the amount as its balance. For an existing one,
        // excluded.balance is the amount just bound, so it is added. For example, a balance of 100
        // and a deposit of 50 give 150.
        try (PreparedStatement deposit = connection.prepareStatement("INSERT INTO accounts (uuid, balance) VALUES (?, ?) ON CONFLICT(uuid) DO UPDATE SET balance = balance + excluded.balance");
             PreparedStatement balance = connection.prepareStatement("SELECT balance FROM accounts WHERE uuid = ?")) {
            deposit.setString(1, uuid);
            deposit.setDouble(2, amount);
            deposit.executeUpdate();
            balance.setString(1, uuid);
            try (ResultSet result = balance.executeQuery()) {
                // The upsert has just ensured the row exists, so next() lands on it, and the
                // response carries the balance after the deposit.
                result.next();
                return new EconomyResponse(amount, result.getDouble(1), EconomyResponse.ResponseType.SUCCESS, null);
            }
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not pay " + player.getName(), exception);
            // A failure reports 0 for both amount and balance, with the driver's message as the
            // error text.
            return new EconomyResponse(0, 0, EconomyResponse.ResponseType.FAILURE, exception.getMessage());
        }
    }

    public void close() {
        try {
            connection.close();
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not close data.db", exception);
        }
    }
}
