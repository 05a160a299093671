/*
 * Loads the plugin's user-facing text from messages.yml in the data folder and serves it with
 * color codes and placeholders filled in. On first run it creates that file from a bundled
 * resource or, failing that, from the built-in YAML text. load is the only way to obtain an
 * instance, and reload swaps in a freshly read configuration on that same instance. Every lookup
 * funnels through get(path), which substitutes {prefix} and colorizes. The varargs get then fills
 * name/value pairs, and send delivers that final string to a command sender.
 */
package com.renrofen.plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Messages — loads and provides all user-facing strings from messages.yml.
 *
 * Placeholders used by the default messages:
 *   {prefix}   — replaced with the general.prefix value
 *   {ip}       — IP address
 *   {player}   — player name
 *   {count}    — number of entries
 *   {value}    — status value
 *   {date}     — formatted date/time
 *   {size}     — file size in KB
 *   {v4}       — IPv4 CIDR count
 *   {v6}       — IPv6 CIDR count
 *   {file}     — file name
 */
public class Messages {

    /**
     * Each constant is a dot-separated path into messages.yml and must match a key written by
     * buildDefaults; an unmatched path makes get return the missing-message text.
     */
    // ---- general ----
    public static final String NO_PERMISSION      = "general.no-permission";
    /**
     * The default text for this key uses {ip}, so callers pass the pair "ip" and the rejected
     * address.
     */
    public static final String INVALID_IP         = "general.invalid-ip";
    /**
     * Besides being a normal key, get reads this path on every lookup to fill {prefix}. Changing
     * it therefore changes the prefix of every message that contains that placeholder.
     */
    public static final String PREFIX             = "general.prefix";

    // ---- kick ----
    public static final String KICK_MESSAGE       = "kick.message";

    // ---- ipallow ----
    public static final String ALLOW_ADDED        = "ipallow.added";
    /**
     * The default texts in this group fill {ip}, except list-header, which fills {count}.
     * list-entry has no {prefix}, so each listed address prints as a bare indented line under the
     * header.
     */
    public static final String ALLOW_ALREADY      = "ipallow.already-allowed";
    public static final String ALLOW_REMOVED      = "ipallow.removed";
    public static final String ALLOW_NOT_FOUND    = "ipallow.not-found";
    public static final String ALLOW_LIST_HEADER  = "ipallow.list-header";
    public static final String ALLOW_LIST_EMPTY   = "ipallow.list-empty";
    public static final String ALLOW_LIST_ENTRY   = "ipallow.list-entry";
    public static final String ALLOW_USAGE        = "ipallow.usage";

    // ---- ipblock ----
    public static final String BLOCK_ADDED        = "ipblock.added";
    /**
     * check-blocked and check-allowed fill {value}, which is inserted after colorizing. Any &
     * codes inside the supplied value therefore stay as literal text.
     */
    public static final String BLOCK_ALREADY      = "ipblock.already-blocked";
    public static final String BLOCK_REMOVED      = "ipblock.removed";
    public static final String BLOCK_NOT_FOUND    = "ipblock.not-found";
    public static final String BLOCK_LIST_HEADER  = "ipblock.list-header";
    public static final String BLOCK_LIST_EMPTY   = "ipblock.list-empty";
    public static final String BLOCK_LIST_ENTRY   = "ipblock.list-entry";
    public static final String BLOCK_CHECK_HEADER = "ipblock.check-header";
    public static final String BLOCK_CHECK_BLOCKED= "ipblock.check-blocked";
    public static final String BLOCK_CHECK_ALLOWED= "ipblock.check-allowed";
    public static final String BLOCK_USAGE        = "ipblock.usage";

    // ---- iplist ----
    public static final String LIST_SUMMARY_HEADER = "iplist.summary-header";
    /**
     * These summary lines fill {count} and carry no {prefix}, so only the header line shows the
     * plugin prefix.
     */
    public static final String LIST_SUMMARY_BLOCKED= "iplist.summary-blocked";
    public static final String LIST_SUMMARY_ALLOWED= "iplist.summary-allowed";
    public static final String LIST_SUMMARY_USERS  = "iplist.summary-users";
    public static final String LIST_HINT           = "iplist.hint";

    // ---- ipuser ----
    public static final String USER_ADDED          = "ipuser.added";
    /**
     * The keys in this group fill {player} rather than {ip}, except list-header ({count}), the
     * check and lookup status lines ({value}) and lookup-ip ({ip}).
     */
    public static final String USER_ALREADY        = "ipuser.already-bypassed";
    public static final String USER_REMOVED        = "ipuser.removed";
    public static final String USER_NOT_FOUND      = "ipuser.not-found";
    public static final String USER_LIST_HEADER    = "ipuser.list-header";
    public static final String USER_LIST_EMPTY     = "ipuser.list-empty";
    public static final String USER_LIST_ENTRY     = "ipuser.list-entry";
    public static final String USER_CHECK_HEADER   = "ipuser.check-header";
    public static final String USER_CHECK_BYPASS   = "ipuser.check-bypass";
    public static final String USER_LOOKUP_HEADER  = "ipuser.lookup-header";
    public static final String USER_LOOKUP_IP      = "ipuser.lookup-ip";
    public static final String USER_LOOKUP_BLOCKED = "ipuser.lookup-blocked";
    public static final String USER_LOOKUP_ALLOWED = "ipuser.lookup-allowed";
    public static final String USER_LOOKUP_BYPASS  = "ipuser.lookup-bypass";
    public static final String USER_OFFLINE        = "ipuser.offline";
    public static final String USER_USAGE          = "ipuser.usage";

    // ---- ipupdate ----
    public static final String UPDATE_STARTING     = "ipupdate.starting";
    /**
     * success, reload-done and status-memory expect both "v4" and "v6" pairs. status-file and
     * backups-entry expect "file", "size" and "date".
     */
    public static final String UPDATE_SUCCESS      = "ipupdate.success";
    public static final String UPDATE_FAILED       = "ipupdate.failed";
    public static final String UPDATE_RELOAD_START = "ipupdate.reload-start";
    public static final String UPDATE_RELOAD_DONE  = "ipupdate.reload-done";
    public static final String UPDATE_NO_FILES     = "ipupdate.no-files";
    public static final String UPDATE_STATUS_HEADER= "ipupdate.status-header";
    public static final String UPDATE_STATUS_FILE  = "ipupdate.status-file";
    public static final String UPDATE_STATUS_MISSING="ipupdate.status-missing";
    public static final String UPDATE_STATUS_MEMORY= "ipupdate.status-memory";
    public static final String UPDATE_BACKUPS_HEADER="ipupdate.backups-header";
    public static final String UPDATE_BACKUPS_EMPTY= "ipupdate.backups-empty";
    public static final String UPDATE_BACKUPS_ENTRY= "ipupdate.backups-entry";
    public static final String UPDATE_USAGE        = "ipupdate.usage";

    /**
     * Used only for the data folder location and the logger; reload needs it to find the file
     * again.
     */
    private final RenroFen plugin;
    /**
     * Not final because reload replaces it. Lookups always read whichever configuration was
     * assigned last.
     */
    private FileConfiguration cfg;

    /**
     * Private, so instances come only from load, which guarantees cfg is set before any lookup.
     */
    private Messages(RenroFen plugin, FileConfiguration cfg) {
        this.plugin = plugin;
        this.cfg    = cfg;
    }

    /**
     * Returns a ready instance even when writing the file fails. In that case the error is logged
     * and the configuration is read from whatever is on disk.
     */
    public static Messages load(RenroFen plugin) {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        // Only a missing file triggers creation, so an existing messages.yml with server edits is
        // never overwritten.
        if (!file.exists()) {
            // The data folder may not exist on first start, and FileOutputStream cannot create
            // parent directories.
            plugin.getDataFolder().mkdirs();
            // getResource yields null when the jar holds no messages.yml, which selects the
            // generated-defaults branch below.
            try (InputStream in = plugin.getResource("messages.yml")) {
                if (in != null) {
                    try (OutputStream out = new FileOutputStream(file)) {
                        // Copies raw bytes in 4096-byte chunks, so the bundled file lands on disk
                        // byte for byte with its own encoding.
                        byte[] buf = new byte[4096];
                        int len;
                        while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
                    }
                } else {
                    // Fallback that writes the YAML text from buildDefaults, so a first run still
                    // produces a complete file.
                    writeDefaults(file);
                }
            } catch (IOException e) {
                // The failure is logged and not rethrown, so plugin startup continues. Keys absent
                // from the file then resolve to get's missing-message text.
                plugin.getLogger().log(Level.SEVERE, "Could not write messages.yml", e);
            }
        }
        // Reads the file every time, including a file that was just created above, so bundled and
        // generated content are handled the same way.
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        plugin.getLogger().info("[RenroFen] messages.yml loaded.");
        return new Messages(plugin, cfg);
    }

    /**
     * Re-reads only the existing file. If messages.yml was deleted, this does not recreate it the
     * way load does.
     */
    public void reload() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        this.cfg = YamlConfiguration.loadConfiguration(file);
        plugin.getLogger().info("[RenroFen] messages.yml reloaded.");
    }

    /**
     * Returns a message with {prefix} replaced and color codes applied.
     * No additional placeholder substitution is performed.
     */
    public String get(String path) {
        // An unknown path returns this marker text naming the path instead of null. For example,
        // "ipallow.typo" yields "[RenroFen] Missing message: ipallow.typo" in red.
        String raw = cfg.getString(path, "&c[RenroFen] Missing message: " + path);
        // Apply prefix
        String prefix = cfg.getString(PREFIX, "&8[&cRenroFen&8] ");
        // The prefix is colorized before insertion; the whole string is then colorized once more
        // below.
        raw = raw.replace("{prefix}", ChatUtils.colorize(prefix));
        // Placeholders other than {prefix} stay untouched here, so the varargs overload can still
        // find them.
        return ChatUtils.colorize(raw);
    }

    /**
     * Returns a message with {prefix} replaced and the supplied pairs substituted.
     * Pass pairs as: "placeholder","value", "placeholder2","value2"
     */
    public String get(String path, String... replacements) {
        // Colors are applied first and values are inserted afterwards, so user-supplied values
        // such as player names are not color-translated.
        String raw = get(path);
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            raw = raw.replace("{" + replacements[i] + "}", replacements[i + 1]);
        }
        // With no pairs passed, the loop does nothing and this equals get(path).
        return raw;
    }

    /**
     * Send a message (with prefix and colors) directly to a sender.
     */
    public void send(CommandSender sender, String path, String... replacements) {
        // With no replacements the array is empty, so the sender receives the prefixed, colorized
        // text unchanged.
        sender.sendMessage(get(path, replacements));
    }

    /**
     * Used only when the jar has no bundled messages.yml.
     */
    private static void writeDefaults(File file) throws IOException {
        String content = buildDefaults();
        // UTF-8 is set explicitly because the default text contains non-ASCII characters such as
        // the arrow and the en dash. The platform default charset could mangle them.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            w.write(content);
        }
    }

    /**
     * Package-private and static, so it can be read without an instance or a file. Its keys must
     * line up with the path constants above.
     */
    static String buildDefaults() {
        // The usage entries use |- block scalars, which keep their internal line breaks and drop
        // the final newline. Each of those messages therefore prints as several lines with no
        // trailing blank line.
        return "# ============================================================\n"
            + "#   RenroFen – messages.yml\n"
            + "#   All messages support & colour codes.\n"
            + "#   Use {prefix} for the plugin prefix defined below.\n"
            + "# ============================================================\n"
            + "\n"
            + "general:\n"
            + "  prefix: '&8[&cRenroFen&8] &r'\n"
            + "  no-permission: '{prefix}&cYou do not have permission to use this command.'\n"
            + "  invalid-ip: '{prefix}&c&l{ip}&r&c is not a valid IP address.'\n"
            + "\n"
            + "kick:\n"
            + "  # Shown on the disconnect screen — supports \\n for new lines.\n"
            + "  message: '&c&lConnection Refused\\n&7VPN and proxy connections are not permitted on this server.\\n&7Contact an administrator if you believe this is a mistake.'\n"
            + "\n"
            + "ipallow:\n"
            + "  added:          '{prefix}&a{ip} &7has been added to the &aIP allow-list&7.'\n"
            + "  already-allowed: '{prefix}&e{ip} &7is already on the allow-list.'\n"
            + "  removed:        '{prefix}&a{ip} &7has been removed from the &aIP allow-list&7.'\n"
            + "  not-found:      '{prefix}&e{ip} &7was not found on the allow-list.'\n"
            + "  list-header:    '{prefix}&aAllowed IPs &8(&f{count}&8):'\n"
            + "  list-empty:     '{prefix}&7The IP allow-list is currently empty.'\n"
            + "  list-entry:     '  &8- &f{ip}'\n"
            + "  usage: |-\n"
            + "    {prefix}&eUsage:\n"
            + "      &7/ipallow add &f<ip>\n"
            + "      &7/ipallow remove &f<ip>\n"
            + "      &7/ipallow list\n"
            + "\n"
            + "ipblock:\n"
            + "  added:          '{prefix}&c{ip} &7has been added to the &cIP block-list&7.'\n"
            + "  already-blocked: '{prefix}&e{ip} &7is already on the block-list.'\n"
            + "  removed:        '{prefix}&a{ip} &7has been removed from the &cIP block-list&7.'\n"
            + "  not-found:      '{prefix}&e{ip} &7was not found on the block-list.'\n"
            + "  list-header:    '{prefix}&cBlocked IPs &8(&f{count}&8):'\n"
            + "  list-empty:     '{prefix}&7The IP block-list is currently empty.'\n"
            + "  list-entry:     '  &8- &f{ip}'\n"
            + "  check-header:   '{prefix}&eStatus for &f{ip}&e:'\n"
            + "  check-blocked:  '  &7Manually Blocked: {value}'\n"
            + "  check-allowed:  '  &7Manually Allowed: {value}'\n"
            + "  usage: |-\n"
            + "    {prefix}&eUsage:\n"
            + "      &7/ipblock add &f<ip>\n"
            + "      &7/ipblock remove &f<ip>\n"
            + "      &7/ipblock list\n"
            + "      &7/ipblock check &f<ip>\n"
            + "\n"
            + "iplist:\n"
            + "  summary-header:  '{prefix}&e--- RenroFen List Summary ---'\n"
            + "  summary-blocked: '  &cBlocked IPs:  &f{count}'\n"
            + "  summary-allowed: '  &aAllowed IPs:  &f{count}'\n"
            + "  summary-users:   '  &bBypass Players: &f{count}'\n"
            + "  hint:            '  &8Run &7/iplist blocked&8|&7allowed&8|&7users &8for full listings.'\n"
            + "\n"
            + "ipuser:\n"
            + "  added:           '{prefix}&a{player} &7added to the &abypass list&7. They may connect from any IP.'\n"
            + "  already-bypassed: '{prefix}&e{player} &7is already on the bypass list.'\n"
            + "  removed:         '{prefix}&a{player} &7removed from the bypass list.'\n"
            + "  not-found:       '{prefix}&e{player} &7was not found on the bypass list.'\n"
            + "  list-header:     '{prefix}&bBypass Players &8(&f{count}&8):'\n"
            + "  list-empty:      '{prefix}&7The bypass list is currently empty.'\n"
            + "  list-entry:      '  &8- &f{player}'\n"
            + "  check-header:    '{prefix}&eBypass status for &f{player}&e:'\n"
            + "  check-bypass:    '  &7Bypass: {value}'\n"
            + "  lookup-header:   '{prefix}&eInfo for &f{player}&e:'\n"
            + "  lookup-ip:       '  &7IP Address: &f{ip}'\n"
            + "  lookup-blocked:  '  &7Manually Blocked: {value}'\n"
            + "  lookup-allowed:  '  &7Manually Allowed: {value}'\n"
            + "  lookup-bypass:   '  &7Bypass Player: {value}'\n"
            + "  offline:         '{prefix}&c{player} &7is not currently online.'\n"
            + "  usage: |-\n"
            + "    {prefix}&eUsage:\n"
            + "      &7/ipuser add &f<player>\n"
            + "      &7/ipuser remove &f<player>\n"
            + "      &7/ipuser list\n"
            + "      &7/ipuser check &f<player>\n"
            + "      &7/ipuser lookup &f<player>\n"
            + "\n"
            + "ipupdate:\n"
            + "  starting:        '{prefix}&eDownloading Firehol lists... &8(this runs async)'\n"
            + "  success:         '{prefix}&aUpdate complete! &f{v4} &7IPv4 + &f{v6} &7IPv6 CIDRs now active.'\n"
            + "  failed:          '{prefix}&cDownload failed. Check console. Existing local files will be used.'\n"
            + "  reload-start:    '{prefix}&eReloading CIDR matcher from local files...'\n"
            + "  reload-done:     '{prefix}&aMatcher reloaded: &f{v4} &7IPv4 + &f{v6} &7IPv6 CIDRs.'\n"
            + "  no-files:        '{prefix}&cNo local Firehol files found. Run &f/ipupdate &cto download them.'\n"
            + "  status-header:   '{prefix}&e--- Firehol List Status ---'\n"
            + "  status-file:     '  &a{file} &8→ &f{size} KB &8| &7Updated: &f{date}'\n"
            + "  status-missing:  '  &c{file} &8→ &cNOT FOUND'\n"
            + "  status-memory:   '  &7In memory: &f{v4} &7IPv4 + &f{v6} &7IPv6 CIDRs'\n"
            + "  backups-header:  '{prefix}&eBackup files &8({count}&8):'\n"
            + "  backups-empty:   '{prefix}&7No backup files found.'\n"
            + "  backups-entry:   '  &8- &7{file} &8(&f{size} KB&8, &f{date}&8)'\n"
            + "  usage: |-\n"
            + "    {prefix}&eUsage:\n"
            + "      &7/ipupdate              &8- Force-download lists now\n"
            + "      &7/ipupdate status       &8- Show file info\n"
            + "      &7/ipupdate reload       &8- Reload from local files\n"
            + "      &7/ipupdate backups      &8- List backup files\n";
    }
}
