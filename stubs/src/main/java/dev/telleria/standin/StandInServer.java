// Stand-in server, not the real Paper server: loads plug-in jars and drives them from console lines (see README.md).
package dev.telleria.standin;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Runs in a working folder whose plugins/ holds the plug-in jars, with two worlds, "world" and
 * "world_nether". It ticks 20 times a second; one scheduler stands for the global and the region
 * schedulers alike, since this server runs every region on one thread. Console lines are read
 * from standard input (see README.md); the end of input stops the server.
 */
public final class StandInServer implements Server, PluginManager, GlobalRegionScheduler, RegionScheduler {
    private record Registration(Listener listener, Method method, EventHandler handler) {
    }

    private static final class Task implements ScheduledTask {
        private final Consumer<ScheduledTask> body;
        private final long period;
        private long due;
        private boolean cancelled;

        Task(Consumer<ScheduledTask> body, long due, long period) {
            this.body = body;
            this.due = due;
            this.period = period;
        }

        @Override
        public CancelledState cancel() {
            // A task cancelled from inside its own run still answers CANCELLED_BY_CALLER here,
            // whereas Folia answers RUNNING or NEXT_RUNS_CANCELLED for a run already under way.
            if (cancelled) {
                return CancelledState.CANCELLED_ALREADY;
            }
            cancelled = true;
            return CancelledState.CANCELLED_BY_CALLER;
        }
    }

    private final Path folder;
    private final PrintStream out;
    private final long tickMillis;
    private final Map<String, StandInWorld> worlds = new HashMap<>();
    private final Map<String, StandInPlayer> players = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private long nextTickAt;

    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print("[console] " + plain(message));
        }
    };

    /** A server in that folder printing to out, whose ticks are tickMillis apart. */
    public StandInServer(Path folder, PrintStream out, long tickMillis) {
        this.folder = folder;
        this.out = out;
        this.tickMillis = tickMillis;
        this.nextTickAt = System.currentTimeMillis() + tickMillis;
        worlds.put("world", new StandInWorld("world", World.Environment.NORMAL, -64, 320));
        worlds.put("world_nether", new StandInWorld("world_nether", World.Environment.NETHER, 0, 256));
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of(""), System.out, 50);
        Path pluginFolder = Files.createDirectories(Path.of("plugins"));
        List<Path> jars = new ArrayList<>();
        try (DirectoryStream<Path> found = Files.newDirectoryStream(pluginFolder, "*.jar")) {
            found.forEach(jars::add);
        }
        jars.sort(Comparator.naturalOrder());
        for (Path jar : jars) {
            server.load(jar);
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                server.print("[server] standard input failed: " + e);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        // While no line is waiting the server lets one tick pass, so it ticks on time when idle.
        while (true) {
            String line = lines.poll(Math.max(0, server.nextTickAt - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (!server.execute(line == null ? "wait 1" : line)) {
                return;
            }
        }
    }

    /** Loads a plug-in jar (or classes folder) as the real server does, and enables it. */
    public void load(Path jar) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader());
        URL descriptionFile = loader.findResource("plugin.yml");
        if (descriptionFile == null) {
            throw new IOException(jar + " holds no plugin.yml");
        }
        Map<?, ?> description;
        try (InputStream in = descriptionFile.openStream()) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        Map<String, PluginCommand> own = new HashMap<>();
        for (Object command : section(description, "commands").keySet()) {
            PluginCommand pluginCommand = new PluginCommand(command.toString());
            own.put(command.toString(), pluginCommand);
            // Only the bare command names are registered here; Bukkit also registers each
            // command's aliases from plugin.yml and a pluginname:command form.
            commands.put(command.toString().toLowerCase(Locale.ROOT), pluginCommand);
        }
        section(description, "permissions").forEach((node, settings) -> permissionDefaults.put(node.toString(),
                settings instanceof Map<?, ?> map ? String.valueOf(map.get("default")) : "op"));
        JavaPlugin plugin = loader.loadClass(String.valueOf(description.get("main")))
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(this, name, folder.resolve("plugins").resolve(name), logger(name), own);
        plugins.add(plugin);
        plugin.onEnable();
    }

    private static Map<?, ?> section(Map<?, ?> description, String key) {
        return description.get(key) instanceof Map<?, ?> map ? map : Map.of();
    }

    /** The plug-in's logger prints "[NAME] message" on the console, with the level unless it is INFO. */
    private Logger logger(String name) {
        Logger logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        for (Handler old : logger.getHandlers()) {
            logger.removeHandler(old);
        }
        SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                print("[" + name + "] " + level + formatter.formatMessage(record));
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
                out.flush();
            }
        });
        return logger;
    }

    /**
     * Runs one console line (see README.md); false once the server has stopped. A line that
     * cannot be run is answered with "[server]" and what went wrong.
     */
    public boolean execute(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "stop" -> {
                    plugins.forEach(JavaPlugin::onDisable);
                    return false;
                }
                case "join" -> join(words[1], words.length > 2 ? words[2] : "world");
                case "op" -> joined(words[1]).op = true;
                case "give" -> joined(words[1]).getInventory().setItemInMainHand(new ItemStack(material(words[2])));
                case "sneak" -> joined(words[1]).sneaking = words[2].equals("on");
                case "fill" -> fill(world(words[1]), numbers(words, 2), material(words[8]),
                        words.length > 9 && words[9].equals("persistent"));
                case "break" -> breakBlock(joined(words[1]), numbers(words, 2));
                case "as" -> dispatch(joined(words[1]), Arrays.copyOfRange(words, 2, words.length));
                case "tab" -> tab(joined(words[1]), Arrays.copyOfRange(words, 2, words.length));
                case "count" -> {
                    int[] box = numbers(words, 2);
                    print("[count] " + world(words[1]).count(box[0], box[1], box[2], box[3], box[4], box[5]));
                }
                case "hand" -> {
                    ItemStack hand = joined(words[1]).getInventory().getItemInMainHand();
                    String damage = hand.getItemMeta() instanceof Damageable meta ? " damage " + meta.getDamage() : "";
                    print("[" + words[1] + " hand] " + hand.getType() + damage);
                }
                case "wait" -> {
                    for (long i = Long.parseLong(words[1]); i > 0; i--) {
                        tick();
                    }
                }
                default -> dispatch(console, words);
            }
        } catch (RuntimeException e) {
            print("[server] " + line.trim() + ": " + e);
        }
        return true;
    }

    /** The whole numbers from the given word on. */
    private static int[] numbers(String[] words, int from) {
        return Arrays.stream(words, from, words.length).limit(6).mapToInt(Integer::parseInt).toArray();
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("no material " + name);
        }
        return material;
    }

    private StandInWorld world(String name) {
        StandInWorld world = worlds.get(name);
        if (world == null) {
            throw new IllegalArgumentException("no world " + name);
        }
        return world;
    }

    /** The player who joined under that name, for tests that set what no console line sets. */
    public Player player(String name) {
        return joined(name);
    }

    private StandInPlayer joined(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return player;
    }

    /** A player joins in survival with an empty hand; their op and their persistent data stay from before. */
    private void join(String name, String worldName) {
        StandInWorld world = world(worldName);
        StandInPlayer player = players.computeIfAbsent(name, n -> new StandInPlayer(this, n));
        player.world = world;
        player.online = true;
        player.setGameMode(GameMode.SURVIVAL);
        player.getInventory().setItemInMainHand(null);
        callEvent(new PlayerJoinEvent(player));
    }

    private static void fill(StandInWorld world, int[] box, Material type, boolean placedByPlayer) {
        for (int x = Math.min(box[0], box[3]); x <= Math.max(box[0], box[3]); x++) {
            for (int y = Math.min(box[1], box[4]); y <= Math.max(box[1], box[4]); y++) {
                for (int z = Math.min(box[2], box[5]); z <= Math.max(box[2], box[5]); z++) {
                    world.set(x, y, z, type, placedByPlayer);
                }
            }
        }
    }

    /** The player breaks a block as in the game: the event first, then the block, and the held tool wears by one. */
    private void breakBlock(StandInPlayer player, int[] at) {
        Block block = player.getWorld().getBlockAt(at[0], at[1], at[2]);
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (event.isDropItems()) {
            block.breakNaturally(hand, true, true);
        } else {
            block.setType(Material.AIR, true);
        }
        // The held item wears by one whatever the game mode and the block; in the game a creative
        // player's tool takes no wear, and neither does breaking a block of zero hardness.
        player.getInventory().setItemInMainHand(hand.damage(1, player));
    }

    private void dispatch(CommandSender sender, String[] words) {
        command(words[0]).execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void tab(StandInPlayer player, String[] words) {
        // With nothing typed after the command, the first argument is completed from empty.
        String[] args = words.length > 1 ? Arrays.copyOfRange(words, 1, words.length) : new String[] {""};
        List<String> offered = command(words[0]).tabComplete(player, words[0], args);
        print("[" + player.name + " tab] " + String.join(" ", offered));
    }

    private PluginCommand command(String name) {
        PluginCommand command = commands.get(name.toLowerCase(Locale.ROOT));
        if (command == null) {
            throw new IllegalArgumentException("unknown command " + name);
        }
        return command;
    }

    /** Ops have every permission; anyone else has a node whose plugin.yml default is true. */
    boolean permitted(String permission, boolean op) {
        return op || "true".equals(permissionDefaults.get(permission));
    }

    void print(String line) {
        out.println(line);
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Waits for the tick's time, then runs the tasks that are due, in the order they were scheduled. */
    private void tick() {
        long sleep = nextTickAt - System.currentTimeMillis();
        if (sleep > 0) {
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        nextTickAt = Math.max(nextTickAt, System.currentTimeMillis() - tickMillis) + tickMillis;
        currentTick++;
        for (Task task : List.copyOf(tasks)) {
            if (!task.cancelled && task.due <= currentTick) {
                task.body.accept(task);
                task.due += task.period;
            }
            if (task.cancelled || task.period <= 0 && task.due <= currentTick) {
                tasks.remove(task);
            }
        }
    }

    private ScheduledTask schedule(Consumer<ScheduledTask> body, long delay, long period) {
        // A delay below 1 is raised to one tick here, and runAtFixedRate also raises a period
        // below 1, whereas Folia's schedulers reject such values with an IllegalArgumentException.
        Task task = new Task(body, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(task, delayTicks, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Location location, Consumer<ScheduledTask> task,
                                        long initialDelayTicks, long periodTicks) {
        return schedule(task, initialDelayTicks, Math.max(1, periodTicks));
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // This stub ignores the plugin argument, so a null or disabled plugin registers without
        // complaint, which Bukkit refuses; it also finds only public handler methods, where Bukkit
        // also picks up the listener class's own non-public ones.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                registrations.add(new Registration(listener, method, handler));
            }
        }
        // The sort is stable, so handlers of one priority run in the order they were registered.
        registrations.sort(Comparator.comparing(registration -> registration.handler().priority()));
    }

    @Override
    public void callEvent(Event event) {
        for (Registration registration : List.copyOf(registrations)) {
            if (!registration.method().getParameterTypes()[0].isInstance(event)
                    || registration.handler().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                // A failing handler's exception leaves callEvent here, skipping the handlers after
                // it, and execute prints it; Bukkit logs such a failure and goes on to the next
                // handler.
                throw new IllegalStateException("a listener failed on " + event.getClass().getSimpleName(), e.getCause());
            }
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return this;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return this;
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.online && p.getUniqueId().equals(id)).findFirst().orElse(null);
    }
}
