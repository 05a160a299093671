package com.renrofen.plugin;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * LuckPermsHook — optional soft-dependency bridge.
 *
 * At startup this class tries to resolve the LuckPerms API. If LuckPerms is
 * present and enabled, it uses LP's permission engine for permission checks.
 * If LP is absent it falls back to Bukkit's built-in permission system,
 * so the plugin works out-of-the-box without LP installed.
 *
 * No hard compile-time dependency: LP classes are only referenced via reflection
 * so the plugin JAR will load fine even when LP.jar is absent from the server.
 */
public class LuckPermsHook {

    private final RenroFen plugin;
    private final boolean luckPermsPresent;
    private Object luckPermsApi; // Instance of net.luckperms.api.LuckPerms

    public LuckPermsHook(RenroFen plugin) {
        this.plugin = plugin;

        Plugin lpPlugin = plugin.getServer().getPluginManager().getPlugin("LuckPerms");
        // Presence is sampled once here and stored in a final field, so a LuckPerms that is
        // installed but not yet enabled at this moment counts as absent for the life of this
        // object.
        this.luckPermsPresent = lpPlugin != null && lpPlugin.isEnabled();

        if (luckPermsPresent) {
            try {
                Class<?> providerClass = Class.forName("net.luckperms.api.LuckPermsProvider");
                java.lang.reflect.Method getMethod = providerClass.getMethod("get");
                // get is static, hence the null receiver. Any failure here, including LuckPerms
                // not having finished loading, lands in the catch and leaves luckPermsApi null, so
                // every later check uses Bukkit.
                this.luckPermsApi = getMethod.invoke(null);
                plugin.getLogger().info("[RenroFen] LuckPerms detected – using LP permission engine.");
            } catch (Exception e) {
                plugin.getLogger().warning("[RenroFen] LuckPerms found but API hook failed: "
                        + e.getMessage() + ". Falling back to Bukkit permissions.");
                this.luckPermsApi = null;
            }
        } else {
            plugin.getLogger().info("[RenroFen] LuckPerms not found – using Bukkit permissions.");
        }
    }

    // -------------------------------------------------------------------------
    // Permission check
    // -------------------------------------------------------------------------

    /**
     * Returns true if {@code sender} has the given permission node.
     * Uses LuckPerms if available, otherwise Bukkit's built-in check.
     * Always returns true for senders holding "renrofen.admin", regardless of LP state.
     */
    public boolean has(CommandSender sender, String permission) {
        // Admin wildcard always passes
        if (sender.hasPermission("renrofen.admin")) return true;

        // Only players go through LuckPerms because the adapter is requested for Player; console
        // and other senders always use the Bukkit check.
        if (luckPermsApi != null && sender instanceof Player) {
            try {
                // A false answer from LuckPerms is returned as is; Bukkit is consulted only when
                // the reflective chain throws.
                return queryLuckPerms((Player) sender, permission);
            } catch (Exception e) {
                // Swallow — fall through to Bukkit
            }
        }
        return sender.hasPermission(permission);
    }

    /**
     * Returns true if player {@code name} has the "renrofen.bypass" permission
     * OR the "renrofen.admin" permission, looked up by name through LuckPerms.
     */
    public boolean hasBypass(String name) {
        if (luckPermsApi != null) {
            try {
                // Either node grants bypass; the admin lookup runs only when the bypass lookup
                // returns false.
                return queryLuckPermsByName(name, "renrofen.bypass")
                        || queryLuckPermsByName(name, "renrofen.admin");
            } catch (Exception e) {
                // A failed lookup denies bypass rather than granting it.
                return false;
            }
        }
        // Without LP there is no name-based permission lookup.
        return false;
    }

    // -------------------------------------------------------------------------
    // Internal reflection helpers
    // -------------------------------------------------------------------------

    private boolean queryLuckPerms(Player player, String permission) throws Exception {
        // LuckPermsProvider.get().getPlayerAdapter(Player.class)
        Class<?> lpClass = Class.forName("net.luckperms.api.LuckPerms");
        Class<?> adapterClass = Class.forName("net.luckperms.api.platform.PlayerAdapter");
        java.lang.reflect.Method getAdapter = lpClass.getMethod("getPlayerAdapter", Class.class);
        Object adapter = getAdapter.invoke(luckPermsApi, Player.class);

        // adapter.getUser(player)
        java.lang.reflect.Method getUser = adapterClass.getMethod("getUser", Object.class);
        // getUser is looked up with Object.class because the generic parameter is erased to Object
        // at runtime.
        Object user = getUser.invoke(adapter, player);

        // user.getCachedData()
        Class<?> userClass = Class.forName("net.luckperms.api.model.user.User");
        java.lang.reflect.Method getCachedData = userClass.getMethod("getCachedData");
        Object cachedData = getCachedData.invoke(user);

        // cachedData.getPermissionData()
        Class<?> cachedDataManagerClass = Class.forName("net.luckperms.api.cacheddata.CachedDataManager");
        java.lang.reflect.Method getPermData = cachedDataManagerClass.getMethod("getPermissionData");
        Object permData = getPermData.invoke(cachedData);

        // permData.checkPermission(permission)
        Class<?> permDataClass = Class.forName("net.luckperms.api.cacheddata.CachedPermissionData");
        java.lang.reflect.Method checkPerm = permDataClass.getMethod("checkPermission", String.class);
        Object tristate = checkPerm.invoke(permData, permission);

        // tristate.asBoolean()
        Class<?> tristateClass = Class.forName("net.luckperms.api.util.Tristate");
        java.lang.reflect.Method asBoolean = tristateClass.getMethod("asBoolean");
        // Tristate.asBoolean maps UNDEFINED to false, so a node that is neither granted nor denied
        // reads as not granted.
        return (Boolean) asBoolean.invoke(tristate);
    }

    /**
     * Same chain as queryLuckPerms, but it starts from the user manager and a name, so no online
     * Player object is needed.
     */
    private boolean queryLuckPermsByName(String name, String permission) throws Exception {
        // LuckPerms getUserManager().getUser(name)
        Class<?> lpClass = Class.forName("net.luckperms.api.LuckPerms");
        java.lang.reflect.Method getUserManager = lpClass.getMethod("getUserManager");
        Object userManager = getUserManager.invoke(luckPermsApi);

        Class<?> umClass = Class.forName("net.luckperms.api.model.user.UserManager");
        java.lang.reflect.Method getUser = umClass.getMethod("getUser", String.class);
        Object user = getUser.invoke(userManager, name);
        // A name with no matching LuckPerms user is treated as lacking the node.
        if (user == null) return false;

        Class<?> userClass = Class.forName("net.luckperms.api.model.user.User");
        java.lang.reflect.Method getCachedData = userClass.getMethod("getCachedData");
        Object cachedData = getCachedData.invoke(user);

        Class<?> cachedDataManagerClass = Class.forName("net.luckperms.api.cacheddata.CachedDataManager");
        java.lang.reflect.Method getPermData = cachedDataManagerClass.getMethod("getPermissionData");
        Object permData = getPermData.invoke(cachedData);

        Class<?> permDataClass = Class.forName("net.luckperms.api.cacheddata.CachedPermissionData");
        java.lang.reflect.Method checkPerm = permDataClass.getMethod("checkPermission", String.class);
        Object tristate = checkPerm.invoke(permData, permission);

        Class<?> tristateClass = Class.forName("net.luckperms.api.util.Tristate");
        java.lang.reflect.Method asBoolean = tristateClass.getMethod("asBoolean");
        return (Boolean) asBoolean.invoke(tristate);
    }

    /**
     * Reports whether LuckPerms was enabled at construction, not whether the API hook succeeded.
     */
    public boolean isLuckPermsPresent() { return luckPermsPresent; }
}
