// Stand-in for a Minecraft server, which can't be had here: a console host that loads plugins the
// way a Bukkit server does (plugin.yml, softdepend order, onEnable/onDisable, commands, event
// handlers) and reads lines from standard input. Plugins are the jars or folders given as
// arguments; their data folders are plugins/<name>/ under the working directory.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class ConsoleHost implements Server, PluginManager {

    private record Registration(Plugin plugin, Listener listener, Method method) { }

    private final File serverDir;
    private final PrintStream out;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<JavaPlugin, List<String>> softDepends = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, OnlinePlayer> online = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    /** Nodes a permissions plugin grants by player name and node, as LuckPerms does on a server. */
    private volatile BiPredicate<String, String> granted = (name, node) -> false;
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { say("CONSOLE", message); }
        @Override public boolean hasPermission(String name) { return true; }
    };

    public ConsoleHost(File serverDir, PrintStream out) {
        this.serverDir = serverDir;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        ConsoleHost host = new ConsoleHost(new File(System.getProperty("user.dir")), System.out);
        List<File> paths = new ArrayList<>();
        for (String arg : args) paths.add(new File(arg));
        host.start(paths);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && host.handle(line)) { }
        host.stop();
        System.exit(0);
    }

    /** Loads every plugin, then enables each after the plugins it softdepends on. */
    public void start(List<File> paths) throws Exception {
        for (File path : paths) load(path);
        for (JavaPlugin plugin : plugins.values()) enable(plugin);
    }

    @SuppressWarnings("unchecked")
    private void load(File path) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{path.toURI().toURL()}, getClass().getClassLoader());
        URL description = loader.findResource("plugin.yml");
        if (description == null) throw new IllegalArgumentException("No plugin.yml in " + path);
        Map<String, Object> yml;
        try (InputStream in = description.openStream()) {
            yml = new Yaml().load(in);
        }
        String name = (String) yml.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main"))
                .getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> own = new HashMap<>();
        Map<?, ?> declared = (Map<?, ?>) yml.getOrDefault("commands", Map.of());
        declared.forEach((label, options) -> {
            Object usage = options instanceof Map<?, ?> map ? map.get("usage") : null;
            own.put(label.toString(), new PluginCommand(usage == null ? "/<command>" : usage.toString(), plugin));
        });
        commands.putAll(own);
        plugin.init(this, new File(serverDir, "plugins/" + name), loader, own, logger());
        plugins.put(name, plugin);
        softDepends.put(plugin, (List<String>) yml.getOrDefault("softdepend", List.of()));
    }

    private Logger logger() {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                say(r.getLevel().toString(), r.getMessage() + (r.getThrown() == null ? "" : ": " + r.getThrown()));
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return logger;
    }

    private void enable(JavaPlugin plugin) {
        if (plugin.isEnabled()) return;
        for (String dependency : softDepends.get(plugin)) {
            if (plugins.containsKey(dependency)) enable(plugins.get(dependency));
        }
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException e) {
            say("SEVERE", "Error occurred while enabling " + plugin.getClass().getName() + ": " + e);
            disablePlugin(plugin);
        }
    }

    /** Disables the plugins in the reverse order of loading. */
    public void stop() {
        List<JavaPlugin> list = new ArrayList<>(plugins.values());
        for (int i = list.size() - 1; i >= 0; i--) disablePlugin(list.get(i));
    }

    /** Runs one console line; false for stop. */
    public boolean handle(String line) {
        String typed = line.stripLeading();
        String[] words = typed.split(" ", 3);
        int needed = switch (words[0]) { case "join", "as" -> 3; case "op", "tab" -> 2; default -> 1; };
        if (words.length < needed) {
            say("CONSOLE", "Lines: <command line> | join <name> <ip> | as <name> <command line>"
                    + " | op <name> | tab <command line> | stop");
            return true;
        }
        try {
            switch (words[0]) {
                case "" -> { }
                case "stop" -> { return false; }
                case "join" -> join(words[1], words[2].trim());
                case "op" -> {
                    ops.add(words[1].toLowerCase());
                    say("CONSOLE", "Made " + words[1] + " a server operator");
                }
                case "as" -> {
                    OnlinePlayer player = online.get(words[1].toLowerCase());
                    if (player == null) say("CONSOLE", words[1] + " is not online");
                    else dispatch(player, words[2], false);
                }
                case "tab" -> dispatch(console, typed.substring(4), true);
                default -> dispatch(console, typed, false);
            }
        } catch (RuntimeException e) {
            say("SEVERE", "An internal error occurred while running '" + line + "': " + e);
        }
        return true;
    }

    private void join(String name, String ip) {
        InetAddress address;
        try {
            address = InetAddress.getByName(ip);
        } catch (Exception e) {
            say("CONSOLE", "Not an address: " + ip);
            return;
        }
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, address);
        // Handlers run in the order they were registered, on the console thread, and any
        // EventPriority is ignored; Bukkit sorts handlers by priority and fires this event off the
        // main thread.
        for (Registration h : handlers) {
            if (!h.plugin().isEnabled() || !h.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                say("SEVERE", "Could not pass event to " + h.listener().getClass().getName() + ": "
                        + (e.getCause() == null ? e : e.getCause()));
            }
        }
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            say("CONSOLE", name + " was refused: " + event.getKickMessage());
            return;
        }
        // The port is always 25565 here, while a server reports the port of the client's
        // connection.
        online.put(name.toLowerCase(), new OnlinePlayer(name, new InetSocketAddress(address, 25565)));
        say("CONSOLE", name + " is online");
    }

    private void dispatch(CommandSender sender, String commandLine, boolean tab) {
        String[] words = commandLine.split(" ", -1);
        String label = words[0].startsWith("/") ? words[0].substring(1) : words[0];
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = commands.get(label.toLowerCase());
        // A command without an executor counts as unknown here, whereas Bukkit's PluginCommand
        // falls back to its owning plugin as executor. No permission declared for the command in
        // plugin.yml is checked before the executor runs, unlike Bukkit.
        if (command == null || !command.getPlugin().isEnabled() || command.getExecutor() == null) {
            say("CONSOLE", "Unknown command: " + label);
        } else if (tab) {
            // Without a tab completer this prints an empty list, whereas Bukkit then offers the
            // names of online players.
            say("CONSOLE", String.valueOf(command.getTabCompleter() == null ? List.of()
                    : command.getTabCompleter().onTabComplete(sender, command, label, args)));
        } else if (!command.getExecutor().onCommand(sender, command, label, args)) {
            sender.sendMessage(command.getUsage().replace("<command>", label));
        }
    }

    /** Prints a line for its receiver, without colour codes. */
    private synchronized void say(String receiver, String message) {
        out.println("[" + receiver + "] " + message.replaceAll("\u00A7.", ""));
    }

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }

    @Override
    public Plugin getPlugin(String name) { return plugins.get(name); }

    /** Called by a permissions plugin such as the LuckPerms stand-in to answer players' nodes. */
    public void setGranted(BiPredicate<String, String> granted) { this.granted = granted; }

    /** As a server does: the plugin ends disabled and its onDisable runs. */
    @Override
    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            // Only public methods, including inherited ones, are found here, while Bukkit also
            // registers handler methods the listener class declares privately.
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Registration(plugin, listener, method));
            }
        }
    }

    private class OnlinePlayer implements Player {
        private final String name;
        private final InetSocketAddress address;

        OnlinePlayer(String name, InetSocketAddress address) {
            this.name = name;
            this.address = address;
        }

        @Override public String getName() { return name; }
        @Override public InetSocketAddress getAddress() { return address; }
        @Override public void sendMessage(String message) { say(name, message); }

        @Override
        public boolean hasPermission(String node) {
            // An operator holds every node here, even one a plugin declares with default false,
            // which Bukkit would deny to an operator.
            return ops.contains(name.toLowerCase()) || granted.test(name, node);
        }

        @Override
        public void kickPlayer(String message) {
            online.remove(name.toLowerCase());
            say(name, "kicked: " + message);
        }
    }
}
