package com.renrofen.plugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * PlayerLoginListener handles player pre-login events to check their IP against
 * the IP check manager, using AsyncPlayerPreLoginEvent.
 */
public class PlayerLoginListener implements Listener {

        private final RenroFen plugin;

        public PlayerLoginListener(RenroFen plugin) {
                this.plugin = plugin;
        }

        /**
         * Handle the asynchronous pre-login event.
         * We check if the IP is blocked before the player is actually logged in.
         */
        @EventHandler(priority = EventPriority.HIGH)
        public void onAsyncPreLogin(AsyncPlayerPreLoginEvent event) {
                // This handler runs off the main server thread, so check is called from that
                // thread too. HIGH priority lets HIGHEST and MONITOR listeners see or override the
                // result. Any result other than BLOCKED leaves the event as earlier listeners set
                // it.
                String ip = event.getAddress().getHostAddress();
                String playerName = event.getName();

                // Check the IP and player against the check manager
                IPCheckManager.CheckResult result = plugin.getIPCheckManager().check(ip, playerName);

                // If the result is BLOCKED, disallow the login
                if (result == IPCheckManager.CheckResult.BLOCKED) {
                        // Build the kick message using Messages
                        String kickMessage = ChatUtils.colorize(plugin.getMessages().get("kick.message"));

                        // Disallow the login with the custom message
                        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, kickMessage);
                }
        }
}
