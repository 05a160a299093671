/*
 * Caches four settings read from the plugin's config file and forwards blocked-IP, allowed-IP and
 * bypass-player queries to the plugin's DatabaseManager. The settings live in fields filled by
 * reload(), which the constructor calls, so the getters return values from the most recent reload
 * rather than reading the file each time. The list methods fetch the database manager through the
 * plugin on every call, so they use whichever instance the plugin holds at that moment.
 */
package com.renrofen.plugin;

import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {

    private final RenroFen plugin;

    private boolean logConnections;
    private int updateIntervalHours;
    private boolean reverseDnsCheck;
    private boolean forceUpdateOnStart;

    public ConfigManager(RenroFen plugin) {
        this.plugin = plugin;
        // Called here so the cached fields hold real values before any getter is used.
        reload();
    }

    public void reload() {
        // Re-reads the config file from disk first, so edits made while the server is running are
        // picked up; each key below falls back to its default when absent, e.g. a missing update
        // interval gives 24 hours.
        plugin.reloadConfig();
        FileConfiguration cfg = plugin.getConfig();
        this.logConnections      = cfg.getBoolean("log-connections", true);
        this.updateIntervalHours = cfg.getInt("firehol.update-interval-hours", 24);
        this.reverseDnsCheck     = cfg.getBoolean("reverse-dns-check", true);
        this.forceUpdateOnStart  = cfg.getBoolean("firehol.force-update-on-start", false);
    }

    /**
     * Not cached in a field, so no instance is held from before the plugin assigns its database
     * manager.
     */
    private DatabaseManager db() { return plugin.getDatabaseManager(); }

    // ── Blocked IPs ───────────────────────────────────────────────────────────

    public Set<String> getBlockedIPs() { return db().getBlockedIPs(); }
    public boolean isBlocked(String ip) { return db().isBlocked(ip); }
    public boolean addBlockedIP(String ip) { return db().addBlockedIP(ip); }
    public boolean removeBlockedIP(String ip) { return db().removeBlockedIP(ip); }

    // ── Allowed IPs ───────────────────────────────────────────────────────────

    public Set<String> getAllowedIPs() { return db().getAllowedIPs(); }
    public boolean isAllowedIP(String ip) { return db().isAllowedIP(ip); }
    public boolean addAllowedIP(String ip) { return db().addAllowedIP(ip); }
    public boolean removeAllowedIP(String ip) { return db().removeAllowedIP(ip); }

    // ── Bypass Players ────────────────────────────────────────────────────────

    public Set<String> getBypassPlayers() { return db().getBypassPlayers(); }
    public boolean isBypassPlayer(String name) { return db().isBypassPlayer(name); }
    public boolean addBypassPlayer(String name) { return db().addBypassPlayer(name); }
    public boolean removeBypassPlayer(String name) { return db().removeBypassPlayer(name); }

    // ── Config values ─────────────────────────────────────────────────────────

    public boolean isLogConnections() { return logConnections; }
    public int getUpdateIntervalHours() { return updateIntervalHours; }
    public boolean isReverseDnsCheck() { return reverseDnsCheck; }
    public boolean isForceUpdateOnStart() { return forceUpdateOnStart; }
    /**
     * Looked up in Messages on every call under the key kick.message, so reload() has no effect on
     * it.
     */
    public String getKickMessage() { return plugin.getMessages().get("kick.message"); }

    /** No-op. */
    public void save() { }
}
