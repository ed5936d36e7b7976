// Stand-in for a Paper server (not Minecraft: no world, no network). It loads the plug-in jar the way
// Paper does (plugin.yml, main class, commands, listeners, onEnable, onDisable), ticks 20 times a
// second on its main thread, and lets a person play the console and its players line by line.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.event.player.AsyncChatEvent;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerChatTabCompleteEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private final Consumer<String> out;
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, Map<String, Boolean>> permissions = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, String> groups = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, PluginCommand> labels = new LinkedHashMap<>();
    private final Map<String, String> usages = new HashMap<>();
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final BlockingQueue<FutureTask<?>> work = new LinkedBlockingQueue<>();
    private final ConsoleCommandSender console = new Console();
    private volatile long tick;
    private volatile boolean running = true;
    private Thread mainThread;
    private JavaPlugin plugin;
    private String pluginName;

    private record EventListener(Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {
    }

    private record Task(long due, Runnable runnable) implements BukkitTask {
    }

    StandInServer(Consumer<String> out) {
        this.out = out;
    }

    /** java -jar brateria-standin-server.jar PLUGIN_JAR SERVER_FOLDER, then console lines on standard input. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java -jar brateria-standin-server.jar PLUGIN_JAR SERVER_FOLDER");
            System.exit(2);
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader());
        StandInServer server = start(new File(args[1]), loader, System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.running && (line = in.readLine()) != null) {
            server.handle(line);
        }
        if (server.running) {
            server.stop();
        }
        System.exit(0);
    }

    /** Loads the plug-in whose plugin.yml the class loader holds, enables it and starts ticking. */
    public static StandInServer start(File serverFolder, ClassLoader loader, Consumer<String> out) throws Exception {
        StandInServer server = new StandInServer(out);
        server.load(serverFolder, loader);
        CompletableFuture<Void> enabled = new CompletableFuture<>();
        server.mainThread = new Thread(() -> server.run(enabled), "Server thread");
        server.mainThread.setDaemon(true);
        server.mainThread.start();
        enabled.join();
        return server;
    }

    @SuppressWarnings("unchecked")
    private void load(File serverFolder, ClassLoader loader) throws Exception {
        Map<String, Object> yml = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        pluginName = (String) yml.get("name");
        Object authors = yml.getOrDefault("authors", yml.get("author"));
        PluginDescriptionFile description = new PluginDescriptionFile(String.valueOf(yml.get("version")),
                authors instanceof List<?> list ? (List<String>) list : authors == null ? List.of() : List.of(authors.toString()));
        Map<String, PluginCommand> commands = new HashMap<>();
        ((Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of())).forEach((name, settings) -> {
            PluginCommand command = new PluginCommand(name);
            commands.put(name.toLowerCase(), command);
            Map<String, Object> values = settings == null ? Map.of() : settings;
            usages.put(name, String.valueOf(values.getOrDefault("usage", "")));
            Object aliases = values.getOrDefault("aliases", List.of());
            List<String> names = new ArrayList<>(List.of(name));
            names.addAll(aliases instanceof List<?> list ? (List<String>) list : List.of(aliases.toString()));
            for (String label : names) {
                labels.put(label.toLowerCase(), command);
                labels.put(pluginName.toLowerCase() + ":" + label.toLowerCase(), command);
            }
        });
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of())).forEach((node, settings) ->
                permissionDefaults.put(node, String.valueOf(settings == null ? "op" : settings.getOrDefault("default", "op"))));

        setField(Bukkit.class, null, "server", this);
        LuckPermsStandIn.register(uuid -> groups.getOrDefault(uuid, "default"));

        plugin = (JavaPlugin) Class.forName((String) yml.get("main"), true, loader).getConstructor().newInstance();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                log(record.getLevel(), "[" + pluginName + "] " + record.getMessage(), record.getThrown());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        setField(JavaPlugin.class, plugin, "server", this);
        setField(JavaPlugin.class, plugin, "dataFolder", new File(serverFolder, "plugins/" + pluginName));
        setField(JavaPlugin.class, plugin, "description", description);
        setField(JavaPlugin.class, plugin, "logger", logger);
        setField(JavaPlugin.class, plugin, "commands", commands);
    }

    private void run(CompletableFuture<Void> enabled) {
        log(Level.INFO, "Enabling " + pluginName, null);
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            log(Level.SEVERE, "Error occurred while enabling " + pluginName, t);
        }
        enabled.complete(null);
        long next = System.nanoTime();
        while (running) {
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(sleep);
                } catch (InterruptedException e) {
                    return;
                }
            }
            tick++;
            List<Task> due = new ArrayList<>();
            synchronized (tasks) {
                for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
                    Task task = it.next();
                    if (task.due() <= tick) {
                        due.add(task);
                        it.remove();
                    }
                }
            }
            for (Task task : due) {
                try {
                    task.runnable().run();
                } catch (Throwable t) {
                    log(Level.WARNING, "A task of " + pluginName + " generated an exception", t);
                }
            }
            FutureTask<?> job;
            while ((job = work.poll()) != null) {
                job.run();
            }
        }
    }

    /** Runs one console line; returns when it is done (lines run in the order typed). */
    public void handle(String line) {
        String text = line.stripLeading();
        if (text.isBlank() || text.startsWith("#")) {
            return;
        }
        String[] words = text.split(" ", 3);
        String name = words.length > 1 ? words[1].strip() : "";
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0].strip().toLowerCase()) {
            case "join" -> join(name, rest.isBlank() ? "127.0.0.1" : rest.strip());
            case "quit" -> onMain(() -> withPlayer(name, this::quit));
            case "chat" -> withPlayer(name, player -> {
                if (rest.startsWith("/")) {
                    onMain(() -> playerCommand(player, rest));
                } else {
                    chat(player, rest);
                }
            });
            case "tab" -> onMain(() -> withPlayer(name, player -> tab(player, rest)));
            case "commands" -> onMain(() -> withPlayer(name, this::sendCommands));
            case "perm", "unperm" -> {
                permissions.computeIfAbsent(name.toLowerCase(), key -> new ConcurrentHashMap<>()).put(rest.strip(), words[0].equalsIgnoreCase("perm"));
                print("[server] " + name + (words[0].equalsIgnoreCase("perm") ? " now has " : " no longer has ") + rest.strip());
            }
            case "op" -> {
                ops.add(name.toLowerCase());
                print("[server] " + name + " is now an operator");
            }
            case "group" -> {
                groups.put(Bukkit.getOfflinePlayer(name).getUniqueId(), rest.strip());
                print("[server] " + name + " is now in group " + rest.strip());
            }
            case "papi" -> onMain(() -> withPlayer(name, player -> print("[papi] " + PlaceholderAPI.setPlaceholders(player, rest))));
            case "wait" -> {
                long until = tick + Long.parseLong(name);
                while (running && tick < until) {
                    sleep(5);
                }
            }
            case "stop" -> stop();
            default -> onMain(() -> dispatch(console, text.strip()));
        }
    }

    /** Disables the plug-in and stops ticking; like Paper, it waits for no thread the plug-in started. */
    public void stop() {
        onMain(() -> {
            log(Level.INFO, "Disabling " + pluginName, null);
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                log(Level.SEVERE, "Error occurred while disabling " + pluginName, t);
            }
            running = false;
        });
        log(Level.INFO, "Server stopped", null);
    }

    private void join(String name, String ip) {
        if (findPlayer(name) != null) {
            print("[server] " + name + " is already online");
            return;
        }
        InetAddress address;
        try {
            address = InetAddress.getByName(ip);
        } catch (Exception e) {
            print("[server] not an IP address: " + ip);
            return;
        }
        UUID uuid = Bukkit.getOfflinePlayer(name).getUniqueId();
        AsyncPlayerPreLoginEvent login = fire(new AsyncPlayerPreLoginEvent(uuid, address));
        String refusal = field(AsyncPlayerPreLoginEvent.class, login, "kickMessage");
        if (refusal != null) {
            print("[" + name + "] login refused: " + refusal);
            return;
        }
        onMain(() -> {
            // Every player gets port 25565 here, whereas Paper reports the client's own remote
            // port.
            StandInPlayer player = new StandInPlayer(this, name, uuid, new InetSocketAddress(address, 25565));
            synchronized (players) {
                players.put(name.toLowerCase(), player);
            }
            PlayerJoinEvent event = fire(new PlayerJoinEvent(player, Component.text(name + " joined the game", NamedTextColor.YELLOW)));
            broadcast(field(PlayerJoinEvent.class, event, "joinMessage"));
        });
    }

    /** As in Paper, the quit event sees the player still online; the quit message goes to those left. */
    private void quit(StandInPlayer player) {
        PlayerQuitEvent event = fire(new PlayerQuitEvent(player, Component.text(player.getName() + " left the game", NamedTextColor.YELLOW)));
        synchronized (players) {
            players.remove(player.getName().toLowerCase());
        }
        broadcast(field(PlayerQuitEvent.class, event, "quitMessage"));
    }

    void kick(StandInPlayer player, String message) {
        print("[" + player.getName() + "] kicked: " + message);
        if (isOnline(player)) {
            quit(player);
        }
    }

    private void chat(StandInPlayer player, String text) {
        AsyncChatEvent event = fire(new AsyncChatEvent(player, Component.text(text)));
        if (!event.isCancelled()) {
            broadcast(Component.text("<" + player.getName() + "> ").append(event.message()));
        }
    }

    private void playerCommand(StandInPlayer player, String line) {
        PlayerCommandPreprocessEvent event = fire(new PlayerCommandPreprocessEvent(player, line));
        if (!event.isCancelled()) {
            dispatch(player, event.getMessage().substring(1));
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0];
        PluginCommand command = labels.get(label.toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        CommandExecutor executor = field(PluginCommand.class, command, "executor");
        try {
            // No permission that plugin.yml declares for the command is tested before the executor
            // runs, whereas Paper refuses senders who lack it.
            if (executor == null || !executor.onCommand(sender, command, label, Arrays.copyOfRange(parts, 1, parts.length))) {
                String usage = usages.get(command.getName()).replace("<command>", label);
                if (!usage.isEmpty()) {
                    sender.sendMessage(usage);
                }
            }
        } catch (Throwable t) {
            log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + pluginName, t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    private void tab(StandInPlayer player, String buffer) {
        Collection<String> completions = new LinkedHashSet<>();
        if (buffer.startsWith("/")) {
            String[] parts = buffer.substring(1).split(" ", -1);
            PluginCommand command = labels.get(parts[0].toLowerCase());
            String[] args = Arrays.copyOfRange(parts, 1, parts.length);
            // With no space after the label there are no completions here, whereas Paper suggests
            // matching command names.
            if (command != null && args.length > 0) {
                TabCompleter completer = field(PluginCommand.class, command, "completer");
                Object executor = field(PluginCommand.class, command, "executor");
                List<String> answer = null;
                try {
                    if (completer != null) {
                        answer = completer.onTabComplete(player, command, parts[0], args);
                    }
                    if (answer == null && executor instanceof TabCompleter executorCompleter) {
                        answer = executorCompleter.onTabComplete(player, command, parts[0], args);
                    }
                } catch (Throwable t) {
                    log(Level.SEVERE, "Exception when " + player.getName() + " attempted to tab complete " + buffer, t);
                }
                completions.addAll(answer != null ? answer : namesStartingWith(args[args.length - 1]));
            }
        } else {
            List<String> names = namesStartingWith(buffer.substring(buffer.lastIndexOf(' ') + 1));
            // The stub TabCompleteEvent has no isCancelled, so cancelling it cannot empty the list
            // here, whereas in Bukkit a cancelled TabCompleteEvent shows no completions.
            completions.addAll(fire(new TabCompleteEvent(player, buffer, new ArrayList<>(names))).getCompletions());
            completions.addAll(fire(new PlayerChatTabCompleteEvent(player, buffer, new ArrayList<>(names))).getTabCompletions());
        }
        print("[" + player.getName() + "] tab: " + String.join(", ", completions));
    }

    private List<String> namesStartingWith(String token) {
        List<String> names = new ArrayList<>();
        for (Player player : getOnlinePlayers()) {
            if (player.getName().regionMatches(true, 0, token, 0, token.length())) {
                names.add(player.getName());
            }
        }
        return names;
    }

    private void sendCommands(StandInPlayer player) {
        // Every label is offered here, whereas Paper leaves out the commands the player has no
        // permission for.
        PlayerCommandSendEvent event = fire(new PlayerCommandSendEvent(player, new ArrayList<>(labels.keySet())));
        print("[" + player.getName() + "] commands: " + String.join(", ", event.getCommands()));
    }

    private void broadcast(Component message) {
        if (message != null) {
            getOnlinePlayers().forEach(player -> player.sendMessage(message));
            console.sendMessage(message);
        }
    }

    /** Hands the event to every listener of its type, lowest priority first. */
    private <T> T fire(T event) {
        // Listeners of equal priority keep registration order, because the sort is stable; the
        // stub EventPriority lacks Paper's LOWEST and MONITOR.
        List<EventListener> matching = listeners.stream()
                .filter(listener -> listener.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(EventListener::priority))
                .toList();
        for (EventListener listener : matching) {
            if (listener.ignoreCancelled() && isCancelled(event)) {
                continue;
            }
            try {
                listener.method().invoke(listener.listener(), event);
            } catch (InvocationTargetException e) {
                log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + pluginName, e.getCause());
            } catch (IllegalAccessException e) {
                log(Level.SEVERE, "Could not call " + listener.method(), e);
            }
        }
        return event;
    }

    private static boolean isCancelled(Object event) {
        try {
            return (Boolean) event.getClass().getMethod("isCancelled").invoke(event);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    private void onMain(Runnable action) {
        if (!running) {
            return;
        }
        if (Thread.currentThread() == mainThread) {
            action.run();
            return;
        }
        FutureTask<Void> job = new FutureTask<>(action, null);
        work.add(job);
        try {
            job.get();
        } catch (ExecutionException e) {
            log(Level.SEVERE, "Console line failed", e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void withPlayer(String name, Consumer<StandInPlayer> action) {
        StandInPlayer player = findPlayer(name);
        if (player == null) {
            print("[server] " + name + " is not online");
        } else {
            action.accept(player);
        }
    }

    private StandInPlayer findPlayer(String name) {
        synchronized (players) {
            return players.get(name.toLowerCase());
        }
    }

    boolean isOnline(StandInPlayer player) {
        return findPlayer(player.getName()) == player;
    }

    /** A node set with perm or unperm wins; otherwise plugin.yml's default, and op for undeclared nodes. */
    boolean hasPermission(String name, String node) {
        Boolean set = permissions.getOrDefault(name.toLowerCase(), Map.of()).get(node);
        if (set != null) {
            return set;
        }
        boolean op = ops.contains(name.toLowerCase());
        // Only true, false and "not op" are read here, and any other text counts as op; Bukkit
        // also accepts spellings such as notop, !op and isop.
        return switch (permissionDefaults.getOrDefault(node, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    void print(String line) {
        synchronized (out) {
            out.accept(line);
        }
    }

    static String text(Component component) {
        return MINI_MESSAGE.serialize(component);
    }

    private void log(Level level, String message, Throwable thrown) {
        String line = "[" + level + "] " + message;
        if (thrown != null) {
            StringWriter trace = new StringWriter();
            thrown.printStackTrace(new PrintWriter(trace));
            line += "\n" + trace;
        }
        print(line);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Class<?> owner, Object target, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setField(Class<?> owner, Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return new ArrayList<>(players.values());
        }
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public handler methods are found here, whereas Bukkit also registers the class's
        // own non-public @EventHandler methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) {
                listeners.add(new EventListener(listener, method, handler.priority(), handler.ignoreCancelled()));
            }
        }
    }

    /** The stand-in reports LuckPerms and PlaceholderAPI, which it stands in for, as enabled. */
    @Override
    public boolean isPluginEnabled(String name) {
        return name.equals("LuckPerms") || name.equals("PlaceholderAPI") || name.equals(pluginName);
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        return runTaskLater(owner, task, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin owner, Runnable task, long delayTicks) {
        Task scheduled = new Task(tick + Math.max(1, delayTicks), task);
        synchronized (tasks) {
            tasks.add(scheduled);
        }
        return scheduled;
    }

    /** The console: holds every permission and prints what it receives. */
    private class Console implements ConsoleCommandSender {
        public void sendMessage(String message) {
            print("[CONSOLE] " + message);
        }

        public void sendMessage(Component message) {
            print("[CONSOLE] " + text(message));
        }

        public boolean hasPermission(String permission) {
            // Every node is granted here, including those whose default is false; in Bukkit the
            // console is an operator, so such nodes stay false for it.
            return true;
        }

        public String getName() {
            return "CONSOLE";
        }
    }
}
