/*
 * Unlike Bukkit's Server interface, this class is itself the console: each text line becomes a
 * join, op, item gift, hit, teleport, quit, tick wait, command or reload, and every chat,
 * action-bar or drop message is printed and kept in out.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

// Stand-in for a Bukkit server and its console, which takes one action a line from standard input.
public class Server implements CommandSender {

    public final File pluginsFolder;
    public final List<String> out = new ArrayList<>();
    public final List<BukkitRunnable> tasks = new ArrayList<>();
    public long ticks;
    private final PluginManager pluginManager = new PluginManager();
    private final List<ClassLoader> loaders = new ArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, JavaPlugin> commands = new HashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, World> worlds = new HashMap<>();

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.server = this;
    }

    public static void main(String[] jars) throws Exception {
        Server server = new Server(new File("plugins"));
        for (String jar : jars) {
            server.load(new URLClassLoader(new URL[] {new File(jar).toURI().toURL()}, Server.class.getClassLoader()));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            server.console(line.trim());
        }
        server.stop();
    }

    public void console(String line) throws Exception {
        String[] words = line.split(" +");
        switch (words[0]) {
            case "join" -> join(words[1], words.length > 2 ? words[2] : "world");
            case "op" -> op(words[1]);
            case "give" -> give(words[1], words[2], words.length > 3 ? Integer.parseInt(words[3]) : 1);
            case "hit" -> hit(words[1], words[2], words.length > 3);
            case "tp" -> tp(words[1], words[2]);
            case "quit" -> quit(words[1]);
            case "wait" -> waitSeconds(Integer.parseInt(words[1]));
            case "as" -> command(players.get(words[1]), String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
            case "reload" -> reload();
            default -> command(this, line);
        }
    }

    public JavaPlugin load(ClassLoader loader) throws Exception {
        loaders.add(loader);
        return enable(loader);
    }

    @SuppressWarnings("unchecked")
    private JavaPlugin enable(ClassLoader loader) throws Exception {
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, (String) description.get("name"));
        ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()
                .forEach(command -> commands.put(command, plugin));
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    /**
     * Re-enables from the class loaders already recorded, so static state in plugin classes
     * carries over, unlike Bukkit's reload, which loads plugins anew.
     */
    public void reload() throws Exception {
        stop();
        for (ClassLoader loader : loaders) {
            enable(loader);
        }
    }

    public void stop() {
        for (JavaPlugin plugin : plugins) {
            plugin.onDisable();
            tasks.removeIf(task -> task.plugin == plugin);
            pluginManager.unregisterEvents(plugin);
        }
        plugins.clear();
        commands.clear();
    }

    public void join(String name, String world) {
        players.put(name, new Player(name, new Location(world(world))));
    }

    private World world(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public void op(String name) {
        players.get(name).op = true;
    }

    public void give(String name, String item, int count) {
        players.get(name).getInventory().addItem(new ItemStack(item, count));
    }

    public void hit(String attacker, String victim, boolean cancelled) throws Exception {
        pluginManager.callEvent(new EntityDamageByEntityEvent(entity(attacker), entity(victim), cancelled));
    }

    private Entity entity(String name) {
        return players.containsKey(name) ? players.get(name) : new Entity();
    }

    public void tp(String name, String world) throws Exception {
        Player player = players.get(name);
        PlayerTeleportEvent event = new PlayerTeleportEvent(player, new Location(world(world)));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            player.location = event.getTo();
        }
    }

    public void quit(String name) throws Exception {
        pluginManager.callEvent(new PlayerQuitEvent(players.get(name)));
        players.remove(name);
    }

    /**
     * Time passes only here: each second is 20 ticks run at once, and a task runs once its
     * nextTick is reached, then moves on by its period.
     */
    public void waitSeconds(int seconds) {
        for (int i = 0; i < seconds * 20; i++) {
            ticks++;
            for (BukkitRunnable task : List.copyOf(tasks)) {
                if (task.nextTick <= ticks) {
                    task.nextTick = ticks + task.period;
                    task.run();
                }
            }
        }
    }

    public void command(CommandSender sender, String line) {
        String[] words = line.split(" +");
        JavaPlugin plugin = commands.get(words[0]);
        if (plugin == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else {
            plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    public Player getPlayer(String name) {
        return players.get(name);
    }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public void print(String line) {
        out.add(line);
        System.out.println(line);
    }

    @Override
    public void sendMessage(String message) {
        print("[console] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
