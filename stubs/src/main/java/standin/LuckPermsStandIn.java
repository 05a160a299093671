// Stand-in for the LuckPerms plugin, which can't be had here: a plugin named LuckPerms for the
// console host that registers an implementation of the real net.luckperms.api.LuckPerms with
// LuckPermsProvider. It answers only the calls RenroFen's LuckPermsHook makes; every other call
// throws. Nodes are granted at the console with "lp user <name> permission set <node>", and
// answer the player's hasPermission too, as LuckPerms does on a server.
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.platform.PlayerAdapter;
import net.luckperms.api.util.Tristate;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class LuckPermsStandIn extends JavaPlugin implements CommandExecutor {

    /** Granted nodes by lowercase player name. */
    private final Map<String, Set<String>> granted = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        LuckPerms api = answer(LuckPerms.class, Map.of(
                "getUserManager", a -> answer(UserManager.class, Map.of(
                        "getUser", b -> granted.containsKey(((String) b[0]).toLowerCase()) ? user((String) b[0]) : null)),
                "getPlayerAdapter", a -> answer(PlayerAdapter.class, Map.of(
                        "getUser", b -> user(((Player) b[0]).getName())))));
        try {
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, api);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not register the LuckPerms API", e);
        }
        getCommand("lp").setExecutor(this);
        ((ConsoleHost) getServer()).setGranted(
                (name, node) -> granted.getOrDefault(name.toLowerCase(), Set.of()).contains(node));
    }

    private Set<String> nodes(String name) {
        return granted.computeIfAbsent(name.toLowerCase(), k -> ConcurrentHashMap.newKeySet());
    }

    private User user(String name) {
        Set<String> nodes = nodes(name);
        return answer(User.class, Map.of("getCachedData", a -> answer(CachedDataManager.class, Map.of(
                "getPermissionData", b -> answer(CachedPermissionData.class, Map.of(
                        "checkPermission", c -> nodes.contains((String) c[0]) ? Tristate.TRUE : Tristate.UNDEFINED))))));
    }

    /** An object of the given API type that answers the named methods and no others. */
    private static <T> T answer(Class<T> type, Map<String, Function<Object[], Object>> methods) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Function<Object[], Object> body = methods.get(method.getName());
            if (body == null) throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
            return body.apply(args);
        }));
    }

    /** lp user <name> permission set <node> */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 5 || !args[0].equals("user") || !args[2].equals("permission") || !args[3].equals("set")) {
            return false;
        }
        nodes(args[1]).add(args[4]);
        sender.sendMessage("Set " + args[4] + " to true for " + args[1] + ".");
        return true;
    }
}
