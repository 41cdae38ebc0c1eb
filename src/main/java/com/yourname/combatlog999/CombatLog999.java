/*
 * Tags players who damage each other in permitted worlds with a per-player countdown. If a tagged
 * player quits, they lose their inventory. If they try to teleport to a world that is not
 * permitted, the teleport is cancelled and they lose their inventory. onPlayerHit fills
 * combatTimers, a repeating task counts each entry down once per run, and the quit and teleport
 * handlers read the same map through handleCombatViolation. Timers are written to a properties
 * file on disable and read back on enable, and the file is then deleted. exemptPlayers is toggled
 * by the combatlog command and checked only when a hit arrives.
 */
package com.yourname.combatlog999;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class CombatLog999 extends JavaPlugin implements Listener {

    /**
     * Config paths; validateConfig writes a default for any of these that is absent, so later
     * getters' fallback values only matter if the file is edited between reloads.
     */
    private static final String CONFIG_TIMER_DURATION = "combat-timer-duration";
    private static final String CONFIG_DROP_INVENTORY = "drop-inventory-on-combat-log";
    private static final String CONFIG_PERMITTED_WORLDS = "permitted-worlds";
    private static final String CONFIG_ACTIONBAR_ENABLED = "actionbar-enabled";
    private static final String CONFIG_ACTIONBAR_FORMAT = "actionbar-format";
    private static final String CONFIG_MESSAGE_COMBAT_ENTER = "messages.enter-combat";
    private static final String CONFIG_MESSAGE_COMBAT_EXIT = "messages.exit-combat";

    /**
     * Seconds remaining per tagged player; the presence of a key is what isInCombat treats as
     * being in combat.
     */
    private final Map<UUID, Integer> combatTimers = new HashMap<>();
    /**
     * Held only in memory and never written by saveCombatTags, so exemptions are empty after each
     * enable.
     */
    private final Set<UUID> exemptPlayers = new HashSet<>();
    private FileConfiguration config;
    private File combatTagFile;

    @Override
    public void onEnable() {
        // The bundled config is written only if no file exists; validateConfig then fills keys
        // missing from an older or edited file.
        saveDefaultConfig();
        config = getConfig();
        validateConfig();

        getServer().getPluginManager().registerEvents(this, this);
        // combatTagFile must be assigned before loadCombatTags runs, and timers are loaded before
        // the countdown task starts.
        combatTagFile = new File(getDataFolder(), "combat-tags.dat");
        loadCombatTags();
        startTimerTask();
        getLogger().info("CombatLog999 has been enabled!");
    }

    @Override
    public void onDisable() {
        saveCombatTags();
        getLogger().info("CombatLog999 has been disabled!");
    }

    /**
     * Sets each absent key to its default and saves once at the end if anything was added, rather
     * than once per key.
     */
    private void validateConfig() {
        boolean changed = false;

        if (!config.isSet(CONFIG_TIMER_DURATION)) {
            config.set(CONFIG_TIMER_DURATION, 20);
            changed = true;
        }
        if (!config.isSet(CONFIG_DROP_INVENTORY)) {
            config.set(CONFIG_DROP_INVENTORY, true);
            changed = true;
        }
        if (!config.isSet(CONFIG_PERMITTED_WORLDS)) {
            config.set(CONFIG_PERMITTED_WORLDS, Arrays.asList("world", "world_nether", "world_the_end"));
            changed = true;
        }
        if (!config.isSet(CONFIG_ACTIONBAR_ENABLED)) {
            config.set(CONFIG_ACTIONBAR_ENABLED, true);
            changed = true;
        }
        if (!config.isSet(CONFIG_ACTIONBAR_FORMAT)) {
            config.set(CONFIG_ACTIONBAR_FORMAT, "&eCombat: &6%time% &eseconds remaining");
            changed = true;
        }
        if (!config.isSet(CONFIG_MESSAGE_COMBAT_ENTER)) {
            config.set(CONFIG_MESSAGE_COMBAT_ENTER, "&cYou entered combat! Stay for %time% seconds.");
            changed = true;
        }
        if (!config.isSet(CONFIG_MESSAGE_COMBAT_EXIT)) {
            config.set(CONFIG_MESSAGE_COMBAT_EXIT, "&aCombat timer expired. You may now leave safely.");
            changed = true;
        }

        if (changed) {
            saveConfig();
            config = getConfig();
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // /combatlog <player> toggles exemption and needs exactly one argument; any other count
        // gets the usage message.
        if (cmd.getName().equalsIgnoreCase("combatlog")) {
            if (!sender.hasPermission("combatlog999.admin")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission for this command!");
                return true;
            }

            if (args.length == 1) {
                Player target = Bukkit.getPlayer(args[0]);
                if (target != null) {
                    // The old state drives both the toggle and the reply, e.g. a player not yet
                    // exempt is set exempt and the reply says GRANTED.
                    boolean wasExempt = exemptPlayers.contains(target.getUniqueId());
                    setExempt(target, !wasExempt);
                    sender.sendMessage(ChatColor.GREEN + target.getName() + "'s combat exemption: " +
                            (wasExempt ? "REMOVED" : "GRANTED"));
                } else {
                    sender.sendMessage(ChatColor.RED + "Player not found!");
                }
                return true;
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /combatlog <player>");
                return true;
            }
        }

        if (cmd.getName().equalsIgnoreCase("combatlogreload")) {
            if (!sender.hasPermission("combatlog999.admin")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission for this command!");
                return true;
            }

            // validateConfig after reloading restores defaults for any key deleted from the file
            // and saves them back.
            reloadConfig();
            config = getConfig();
            validateConfig();
            sender.sendMessage(ChatColor.GREEN + "CombatLog999 config reloaded!");
            return true;
        }

        // Returning false for unhandled commands lets Bukkit show the command's usage text.
        return false;
    }

    @EventHandler
    public void onPlayerHit(EntityDamageByEntityEvent event) {
        // Only direct player-on-player damage counts; a projectile is its own damager entity, so
        // it fails the instanceof check.
        if (event.isCancelled() || !(event.getEntity() instanceof Player) || !(event.getDamager() instanceof Player)) {
            return;
        }

        Player victim = (Player) event.getEntity();
        Player attacker = (Player) event.getDamager();

        // Skip if either player is exempt or the victim's world is not permitted
        if (exemptPlayers.contains(victim.getUniqueId()) ||
                exemptPlayers.contains(attacker.getUniqueId()) ||
                !isWorldPermitted(victim.getWorld().getName())) {
            return;
        }

        // A tag is started only when none exists, so further hits do not reset the countdown, e.g.
        // a second hit at 5 seconds left leaves it at 5.
        if (!isInCombat(victim)) {
            startCombat(victim);
        }
        if (!isInCombat(attacker)) {
            startCombat(attacker);
        }
    }

    private void startCombat(Player player) {
        // Read at each tag, so a reloaded duration applies to new tags only.
        int duration = config.getInt(CONFIG_TIMER_DURATION, 20);
        combatTimers.put(player.getUniqueId(), duration);

        // Colour codes are translated first, then %time% is replaced with the duration, e.g. 20.
        String msg = ChatColor.translateAlternateColorCodes('&',
                config.getString(CONFIG_MESSAGE_COMBAT_ENTER,
                        "&cYou entered combat! Stay for %time% seconds.")).replace("%time%", String.valueOf(duration));

        player.sendMessage(msg);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        handleCombatViolation(event.getPlayer());
    }

    @EventHandler
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        
        // Teleports into permitted worlds are allowed; only a tagged player heading to a world
        // outside the list is stopped, and the inventory is dropped at their current location.
        if (isInCombat(player) && !isWorldPermitted(event.getTo().getWorld().getName())) {
            player.sendMessage(ChatColor.RED + "You cannot teleport while in combat!");
            event.setCancelled(true);
            handleCombatViolation(player);
        }
    }

    private void handleCombatViolation(Player player) {
        // Untagged players are unaffected, so ordinary quits do nothing.
        if (isInCombat(player)) {
            if (config.getBoolean(CONFIG_DROP_INVENTORY, true)) {
                // Drop all items using streams
                Stream.of(player.getInventory().getContents())
                      .filter(Objects::nonNull)
                      .forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
                player.getInventory().clear();
            }
            // The tag is removed whether or not items were dropped, so one violation is punished
            // once.
            combatTimers.remove(player.getUniqueId());
        }
    }

    private void startTimerTask() {
        // Runs with no initial delay and a 20-tick period; decrementing before the check means a
        // tag of 20 shows 19 down to 1 on the action bar and expires on the 20th run.
        new BukkitRunnable() {
            @Override
            public void run() {
                // An explicit iterator lets expired and offline entries be removed during the loop
                // without a ConcurrentModificationException.
                Iterator<Map.Entry<UUID, Integer>> it = combatTimers.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry<UUID, Integer> entry = it.next();
                    Player player = Bukkit.getPlayer(entry.getKey());

                    // Offline players' tags are dropped silently, with no inventory penalty.
                    if (player == null || !player.isOnline()) {
                        it.remove();
                        continue;
                    }

                    int timeLeft = entry.getValue() - 1;

                    // At zero the entry is removed and the exit message sent; otherwise the
                    // decremented value is written back into the map.
                    if (timeLeft <= 0) {
                        it.remove();
                        String msg = ChatColor.translateAlternateColorCodes('&',
                                config.getString(CONFIG_MESSAGE_COMBAT_EXIT,
                                        "&aCombat timer expired. You may now leave safely."));
                        player.sendMessage(msg);
                    } else {
                        entry.setValue(timeLeft);

                        if (config.getBoolean(CONFIG_ACTIONBAR_ENABLED, true)) {
                            String actionBarFormat = config.getString(CONFIG_ACTIONBAR_FORMAT,
                                    "&eCombat: &6%time% &eseconds remaining");
                            // The format's %time% is replaced before colour translation, then the
                            // text is passed to ActionBarUtil.sendActionBar.
                            ActionBarUtil.sendActionBar(player,
                                    ChatColor.translateAlternateColorCodes('&',
                                            actionBarFormat.replace("%time%", String.valueOf(timeLeft))));
                        }
                    }
                }
            }
        }.runTaskTimer(this, 0L, 20L); // Run every second
    }

    private boolean isInCombat(Player player) {
        return combatTimers.containsKey(player.getUniqueId());
    }

    private boolean isWorldPermitted(String worldName) {
        List<String> worlds = config.getStringList(CONFIG_PERMITTED_WORLDS);
        // An empty list means every world is permitted; getStringList also yields an empty list
        // when the key is absent.
        return worlds.isEmpty() || worlds.contains(worldName);
    }

    /**
     * Adding or removing an already present or absent UUID changes nothing, so repeated calls are
     * harmless.
     */
    public void setExempt(Player player, boolean exempt) {
        if (exempt) {
            exemptPlayers.add(player.getUniqueId());
        } else {
            exemptPlayers.remove(player.getUniqueId());
        }
    }

    /**
     * Creates the data folder and file if needed, then writes one UUID=seconds pair per tag; IO
     * errors are logged, not thrown.
     */
    private void saveCombatTags() {
        try {
            if (!combatTagFile.exists()) {
                if (!combatTagFile.getParentFile().exists()) {
                    combatTagFile.getParentFile().mkdirs();
                }
                combatTagFile.createNewFile();
            }

            Properties props = new Properties();
            for (Map.Entry<UUID, Integer> entry : combatTimers.entrySet()) {
                props.setProperty(entry.getKey().toString(), entry.getValue().toString());
            }

            // The stream overwrites the whole file, so only current tags are stored.
            try (FileOutputStream fos = new FileOutputStream(combatTagFile)) {
                props.store(fos, "CombatLog999 Combat Timers");
            }
        } catch (IOException e) {
            getLogger().severe("Failed to save combat tag data: " + e.getMessage());
        }
    }

    /**
     * With no file there is nothing to restore, and combatTimers stays empty.
     */
    private void loadCombatTags() {
        if (!combatTagFile.exists()) {
            return;
        }

        try {
            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(combatTagFile)) {
                props.load(fis);
            }

            for (String key : props.stringPropertyNames()) {
                // A bad UUID or number throws IllegalArgumentException (NumberFormatException is a
                // subclass), so that entry is skipped and the rest still load.
                try {
                    UUID uuid = UUID.fromString(key);
                    int time = Integer.parseInt(props.getProperty(key));
                    Player player = Bukkit.getPlayer(uuid);
                    // Entries for players not online at load time are discarded, not kept for
                    // later.
                    if (player != null && player.isOnline()) {
                        combatTimers.put(uuid, time);
                    }
                } catch (IllegalArgumentException ignored) {}
            }

            // Deleting after loading stops the same timers being restored again at the next
            // enable; a failed delete is only logged.
            if (!combatTagFile.delete()) {
                getLogger().warning("Could not delete combat tag data file after loading.");
            }
        } catch (IOException e) {
            getLogger().severe("Failed to load combat tag data: " + e.getMessage());
        }
    }
}
