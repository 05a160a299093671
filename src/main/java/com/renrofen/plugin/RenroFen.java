/*
 * Plugin entry point that creates and wires together the database, config, messages, permission
 * hook, IP checking and list updater components. onEnable builds them in a fixed order and stops
 * early, disabling itself, if the database cannot connect. It then starts an asynchronous task
 * that updates the block lists and builds a CidrMatcher, while the login listener and five
 * commands are registered straight away. reloadMatcher can be called again later to rebuild the
 * matcher from whichever lists are enabled. Other classes reach every component through the
 * getters on this plugin.
 */
package com.renrofen.plugin;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class RenroFen extends JavaPlugin {

    private DatabaseManager databaseManager;
    private ConfigManager configManager;
    private Messages messages;
    private LuckPermsHook luckPerms;
    private IPCheckManager ipCheckManager;
    private FireholUpdater fireholUpdater;

    @Override
    public void onEnable() {
        printBanner();

        // Writes the bundled config.yml only when none exists, so a file is present before
        // anything reads settings from it.
        saveDefaultConfig();
        messages = Messages.load(this);

        // Connect to the database first — plugin cannot run without it
        databaseManager = new DatabaseManager(this);
        try {
            databaseManager.connect();
        } catch (SQLException e) {
            getLogger().severe("[RenroFen] FATAL: Could not connect to database: " + e.getMessage());
            getLogger().severe("[RenroFen] Check your database settings in config.yml and restart.");
            // The return skips all remaining setup, so no listener or commands are registered, and
            // every getter except getDatabaseManager and getMessages keeps returning null.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // All four are assigned before the async task starts, because that task reads
        // configManager and fireholUpdater and ends by calling reloadMatcher, which uses
        // ipCheckManager.
        configManager  = new ConfigManager(this);
        luckPerms      = new LuckPermsHook(this);
        ipCheckManager = new IPCheckManager(this);
        fireholUpdater = new FireholUpdater(this);

        // Download/update lists async, then load the matcher
        CompletableFuture.runAsync(() -> {
            if (configManager.isForceUpdateOnStart()) {
                fireholUpdater.forceUpdate();
            } else {
                fireholUpdater.updateIfNeeded(configManager.getUpdateIntervalHours());
            }
            reloadMatcher();
        });

        getServer().getPluginManager().registerEvents(new PlayerLoginListener(this), this);

        registerCommand("ipallow",  new IPAllowCommand(this));
        registerCommand("ipblock",  new IPBlockCommand(this));
        registerCommand("iplist",   new IPListCommand(this));
        registerCommand("ipuser",   new IPUserCommand(this));
        registerCommand("ipupdate", new IPUpdateCommand(this));
    }

    /**
     * Takes Object so a single method handles objects that implement CommandExecutor, TabCompleter
     * or both; a name absent from plugin.yml makes getCommand return null, which is logged and
     * skipped.
     */
    private void registerCommand(String name, Object executor) {
        PluginCommand cmd = getCommand(name);
        if (cmd == null) {
            getLogger().warning("Command /" + name + " not found in plugin.yml!");
            return;
        }
        if (executor instanceof CommandExecutor) {
            cmd.setExecutor((CommandExecutor) executor);
        }
        if (executor instanceof TabCompleter) {
            cmd.setTabCompleter((TabCompleter) executor);
        }
    }

    @Override
    public void onDisable() {
        // Null only if onEnable stopped before the manager was created.
        if (databaseManager != null) {
            databaseManager.disconnect();
        }
        getLogger().info("[RenroFen] Database disconnected. RenroFen disabled.");
    }

    /** Reloads the CIDR matcher from whichever list files are enabled in config. */
    public void reloadMatcher() {
        // Each lists toggle defaults to true, so a missing key enables that list; CidrMatcher.load
        // skips files that are null or do not yet exist. For example, with two toggles set to
        // false, lists holds two files and the log reports 2 list(s).
        FileConfiguration cfg = getConfig();
        List<File> lists = new ArrayList<>();
        if (cfg.getBoolean("lists.firehol-level1", true))    lists.add(fireholUpdater.getLevel1File());
        if (cfg.getBoolean("lists.firehol-anonymous", true)) lists.add(fireholUpdater.getAnonFile());
        if (cfg.getBoolean("lists.x4bnet-vpn", true))        lists.add(fireholUpdater.getX4BNetVpnFile());
        if (cfg.getBoolean("lists.x4bnet-datacenter", true)) lists.add(fireholUpdater.getX4BNetDcFile());

        CidrMatcher matcher = CidrMatcher.load(getLogger(), lists.toArray(new File[0]));
        // A complete new matcher is built on each call and handed over whole in place of the
        // previous one.
        ipCheckManager.setMatcher(matcher);
        getLogger().info("[RenroFen] Matcher ready: " + matcher.getV4Count()
                + " IPv4, " + matcher.getV6Count() + " IPv6 CIDR ranges from " + lists.size() + " list(s).");
    }

    /** Runs a task asynchronously on the Java ForkJoinPool. */
    public void runAsync(Runnable task) {
        // The future is not returned, so callers cannot wait on the task or observe its result.
        CompletableFuture.runAsync(task);
    }

    private void printBanner() {
        getLogger().info("                                              ");
        getLogger().info("                   ▄▄                         ");
        getLogger().info("            ▀▀     ██                         ");
        getLogger().info("▄█▀▀▀ ▄████ ██  ▄████ ▄████ ▄█▀█▄ ▄███▄ ████▄ ");
        getLogger().info("▀███▄ ██ ██ ██  ██ ██ ██ ██ ██▄█▀ ██ ██ ██ ██ ");
        getLogger().info("▄▄▄█▀ ▀████ ██▄ ▀████ ▀████ ▀█▄▄▄ ▀███▀ ██ ██ ");
        getLogger().info("         ██              ██                   ");
        getLogger().info("         ▀▀            ▀▀▀                    ");
        getLogger().info("                                              ");
        getLogger().info("                     ▄▄                       ");
        getLogger().info("       ██            ██ ▀▀                    ");
        getLogger().info("▄█▀▀▀ ▀██▀▀ ██ ██ ▄████ ██  ▄███▄ ▄█▀▀▀       ");
        getLogger().info("▀███▄  ██   ██ ██ ██ ██ ██  ██ ██ ▀███▄       ");
        getLogger().info("▄▄▄█▀  ██   ▀██▀█ ▀████ ██▄ ▀███▀ ▄▄▄█▀       ");
        getLogger().info("                                              ");
        getLogger().info("  v1.0  by northwindcraft  |  RenroFen enabled");
        getLogger().info("                                              ");
    }

    /**
     * Accessors used by the other components, which receive the plugin in their constructors; each
     * returns null until onEnable assigns its field.
     */
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public ConfigManager getConfigManager() { return configManager; }
    public Messages getMessages() { return messages; }
    public LuckPermsHook getLuckPerms() { return luckPerms; }
    public IPCheckManager getIPCheckManager() { return ipCheckManager; }
    public FireholUpdater getFireholUpdater() { return fireholUpdater; }
}
