package com.renrofen.plugin;

import org.bukkit.ChatColor;

public final class ChatUtils {

    private static final String PREFIX =
            ChatColor.GRAY + "[" + ChatColor.RED + "RenroFen" + ChatColor.GRAY + "] ";

    private ChatUtils() {}

    /** Applies & colour codes to a message. */
    public static String colorize(String message) {
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /** Returns a colourised message with the RenroFen chat prefix prepended. */
    public static String prefix(String message) {
        return PREFIX + colorize(message);
    }

    /**
     * Returns true if the given string looks like a valid IPv4 or IPv6 address.
     * This is a lightweight check — it does not resolve hostnames.
     */
    public static boolean isValidIP(String ip) {
        // Null and empty are rejected before any regex runs.
        if (ip == null || ip.isEmpty()) return false;
        // IPv4
        if (ip.matches("^(\\d{1,3}\\.){3}\\d{1,3}$")) {
            // The regex allows only 1–3 digits per part, so parseInt cannot throw. Only the range
            // check rejects input such as 256.1.1.1.
            String[] parts = ip.split("\\.");
            for (String p : parts) {
                int v = Integer.parseInt(p);
                if (v < 0 || v > 255) return false;
            }
            return true;
        }
        // IPv6 (simple colon check)
        if (ip.contains(":")) return true;
        return false;
    }
}
