/*
 * Downloads up to four IP list files into a firehol folder under the plugin's data folder. Each
 * list is enabled by its own lists.* config flag, and every flag defaults to on. updateIfNeeded
 * fetches only files that are missing or older than a given age, while forceUpdate fetches every
 * enabled list. Each download streams into a .tmp file and is rejected on a non-200 status or an
 * empty body. Otherwise it atomically replaces the live file and is copied to a timestamped .bak
 * file. The get*File methods return the paths where the live files are kept.
 */
package com.renrofen.plugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;

public class FireholUpdater {

    // Paths under firehol.download-base-url, which defaults to the lists' home address.
    private static final String FIREHOL_BASE =
        "firehol/blocklist-ipsets/master/";

    /**
     * Relative paths like FIREHOL_BASE, resolved against the configured base URL in download.
     */
    private static final String X4BNET_VPN_URL =
        "X4BNet/lists_vpn/main/output/vpn/ipv4.txt";
    private static final String X4BNET_DC_URL =
        "X4BNet/lists_vpn/main/output/datacenter/ipv4.txt";

    /**
     * Names of the live files. Downloads also use these names with a .tmp suffix, and a timestamp
     * plus .bak for backups.
     */
    public static final String LEVEL1_FILENAME  = "firehol_level1.netset";
    public static final String ANON_FILENAME    = "firehol_anonymous.netset";
    public static final String X4BNET_VPN_FILENAME = "x4bnet_vpn.netset";
    public static final String X4BNET_DC_FILENAME  = "x4bnet_datacenter.netset";

    private final RenroFen plugin;
    private final File fireholFolder;

    public FireholUpdater(RenroFen plugin) {
        this.plugin = plugin;
        this.fireholFolder = new File(plugin.getDataFolder(), "firehol");
        // Created at construction, so download can open its .tmp file without checking for the
        // folder.
        this.fireholFolder.mkdirs();
    }

    /**
     * Returns true when at least one file was newly saved. The non-short-circuit |= still checks
     * every enabled list after one has downloaded.
     */
    public boolean updateIfNeeded(int maxAgeHours) {
        FileConfiguration config = plugin.getConfig();
        boolean anyNew = false;

        if (config.getBoolean("lists.firehol-level1", true)) {
            anyNew |= maybeDownload(LEVEL1_FILENAME, FIREHOL_BASE + LEVEL1_FILENAME, maxAgeHours);
        }
        if (config.getBoolean("lists.firehol-anonymous", true)) {
            anyNew |= maybeDownload(ANON_FILENAME, FIREHOL_BASE + ANON_FILENAME, maxAgeHours);
        }
        if (config.getBoolean("lists.x4bnet-vpn", true)) {
            anyNew |= maybeDownload(X4BNET_VPN_FILENAME, X4BNET_VPN_URL, maxAgeHours);
        }
        if (config.getBoolean("lists.x4bnet-datacenter", true)) {
            anyNew |= maybeDownload(X4BNET_DC_FILENAME, X4BNET_DC_URL, maxAgeHours);
        }

        return anyNew;
    }

    /**
     * Ignores file age. Returns false if any enabled download fails, and true when all succeed or
     * none are enabled. The &= still runs the later downloads after a failure.
     */
    public boolean forceUpdate() {
        FileConfiguration config = plugin.getConfig();
        boolean allOk = true;

        if (config.getBoolean("lists.firehol-level1", true))
            allOk &= download(LEVEL1_FILENAME, FIREHOL_BASE + LEVEL1_FILENAME);
        if (config.getBoolean("lists.firehol-anonymous", true))
            allOk &= download(ANON_FILENAME, FIREHOL_BASE + ANON_FILENAME);
        if (config.getBoolean("lists.x4bnet-vpn", true))
            allOk &= download(X4BNET_VPN_FILENAME, X4BNET_VPN_URL);
        if (config.getBoolean("lists.x4bnet-datacenter", true))
            allOk &= download(X4BNET_DC_FILENAME, X4BNET_DC_URL);

        return allOk;
    }

    private boolean maybeDownload(String filename, String url, int maxAgeHours) {
        File file = new File(fireholFolder, filename);
        if (file.exists()) {
            long ageMs = System.currentTimeMillis() - file.lastModified();
            // The long literal keeps the product in long arithmetic, so 24 hours gives 86,400,000
            // ms. A maxAgeHours of zero or less normally makes every existing file count as stale.
            long maxAgeMs = maxAgeHours * 3_600_000L;
            if (ageMs < maxAgeMs) {
                plugin.getLogger().info("[RenroFen] firehol/" + filename
                        + " up-to-date (age: " + (ageMs / 3_600_000L) + "h). Skipping.");
                return false;
            }
        }
        return download(filename, url);
    }

    private boolean download(String filename, String url) {
        File dest = new File(fireholFolder, filename);
        File tmp  = new File(fireholFolder, filename + ".tmp");
        plugin.getLogger().info("[RenroFen] Downloading firehol/" + filename + " ...");
        long start = System.currentTimeMillis();

        try {
            String base = plugin.getConfig().getString("firehol.download-base-url",
                    "https://raw.githubusercontent.com/");
            // The relative path is appended straight onto the base, so the configured base URL
            // must end with a slash.
            HttpURLConnection conn = (HttpURLConnection) URI.create(base + url).toURL().openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("User-Agent", "RenroFen-BukkitPlugin/3.1");

            int status = conn.getResponseCode();
            // For any status other than 200 the method returns before the .tmp file is opened, so
            // the live file stays as it was.
            if (status != 200) {
                plugin.getLogger().warning("[RenroFen] HTTP " + status + " downloading "
                        + filename + ". Keeping existing file.");
                conn.disconnect();
                return false;
            }

            // Writing to the .tmp file first means a partial or failed transfer never overwrites
            // the live file.
            try (InputStream in = new BufferedInputStream(conn.getInputStream());
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp))) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            }

            // A zero-byte body is rejected, so an empty response never replaces a good list.
            if (tmp.length() == 0) {
                plugin.getLogger().warning("[RenroFen] Empty response for " + filename + ". Skipping.");
                tmp.delete();
                return false;
            }

            // The entry count is taken before the move and used only in the log line. It is -1 if
            // the file could not be read.
            long cidrs = countEntries(tmp);
            long elapsed = System.currentTimeMillis() - start;
            // ATOMIC_MOVE swaps the file in one step, so readers see either the old list or the
            // new one. If the file system cannot do that, the move throws and the catch below
            // reports failure.
            Files.move(tmp.toPath(), dest.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd_HH-mm");
            // The timestamp has minute resolution, so two downloads of the same list within one
            // minute share a backup name, and the later copy replaces the earlier one.
            File backup = new File(fireholFolder, filename + "." + fmt.format(new Date()) + ".bak");
            Files.copy(dest.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);

            plugin.getLogger().info("[RenroFen] Saved firehol/" + filename
                    + " (" + cidrs + " CIDR entries, " + elapsed + "ms). Backup: " + backup.getName());
            return true;

        } catch (Exception e) {
            // Catches everything, including a malformed base URL and I/O errors, logs only the
            // exception message, and deletes the .tmp file.
            plugin.getLogger().log(Level.WARNING, "[RenroFen] Failed to download "
                    + filename + ": " + e.getMessage());
            tmp.delete();
            return false;
        }
    }

    private long countEntries(File file) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            // Counts every line that is neither blank nor starts with #.
            return r.lines().filter(l -> !l.isBlank() && !l.startsWith("#")).count();
        } catch (IOException e) { return -1; }
    }

    /**
     * These return the expected locations whether or not the files exist yet.
     */
    public File getLevel1File()      { return new File(fireholFolder, LEVEL1_FILENAME); }
    public File getAnonFile()        { return new File(fireholFolder, ANON_FILENAME);   }
    public File getX4BNetVpnFile()   { return new File(fireholFolder, X4BNET_VPN_FILENAME); }
    public File getX4BNetDcFile()    { return new File(fireholFolder, X4BNET_DC_FILENAME);  }
    public File getFireholFolder()   { return fireholFolder; }
}
