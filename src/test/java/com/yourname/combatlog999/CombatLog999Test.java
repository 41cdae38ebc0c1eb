/*
 * Exercises the CombatLog999 plugin through Server's text console. Each test starts a server on a
 * temporary plugins folder, may write config.yml first, joins Alice and Bob in world, then loads
 * the plugin from the test class path. Actions such as hit, give, tp, quit and wait go to console,
 * and the assertions count or slice the chat, action-bar and drop lines collected in server.out.
 */
package com.yourname.combatlog999;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CombatLog999Test {

    @TempDir
    File plugins;
    Server server;
    File config;

    /**
     * Lines written before loading give the plugin an existing config.yml; Alice and Bob join
     * first, both in world.
     */
    CombatLog999 start(String... lines) throws Exception {
        server = new Server(plugins);
        config = new File(plugins, "CombatLog999/config.yml");
        if (lines.length > 0) {
            write(lines);
        }
        run("join Alice", "join Bob");
        return (CombatLog999) server.load(getClass().getClassLoader());
    }

    /**
     * Overwrites the whole file, so any key not listed is removed from it.
     */
    void write(String... lines) throws Exception {
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), List.of(lines));
    }

    void run(String... actions) throws Exception {
        for (String action : actions) {
            server.console(action);
        }
    }

    /**
     * Reads only the current server's out; a new Server starts with an empty list.
     */
    long count(String text) {
        return server.out.stream().filter(line -> line.contains(text)).count();
    }

    @Test
    void enableWritesConfigAndRefillsRemovedKeys() throws Exception {
        start();
        // Only the timer key is left; after the reload the other keys must be back and the 5 kept.
        write("combat-timer-duration: 5");
        run("reload");
        FileConfiguration written = new FileConfiguration();
        written.load(config);
        for (String key : List.of("drop-inventory-on-combat-log", "permitted-worlds", "actionbar-enabled",
                "actionbar-format", "messages.enter-combat", "messages.exit-combat")) {
            assertTrue(written.isSet(key), key);
        }
        assertEquals(5, written.getInt("combat-timer-duration", 0));
    }

    @Test
    void hitTagsBothPlayersUnlessExemptOrNotPermitted() throws Exception {
        start();
        // None of these tags anyone: zombie is not a player, a third word marks the hit cancelled,
        // Carol is in arena, and Bob is exempt.
        run("join Carol arena", "hit zombie Alice", "hit Alice Bob cancelled", "hit Alice Carol",
                "combatlog Bob", "hit Bob Alice", "hit Alice Bob");
        assertEquals(0, count("entered combat"));
        // Hits both ways announce combat once per player, not once per hit.
        run("combatlog Bob", "hit Alice Bob", "hit Bob Alice");
        assertEquals(1, count("[Alice] §cYou entered combat! Stay for 20 seconds."));
        assertEquals(1, count("[Bob] §cYou entered"));
        // An empty permitted-worlds list lets the hit in arena tag Carol.
        write("permitted-worlds: []");
        run("combatlogreload", "hit Alice Carol");
        assertEquals(1, count("[Carol] §cYou entered"));
    }

    @Test
    void countdownShowsSecondsLeftThenEnds() throws Exception {
        // Quoted because a bare & opens a YAML anchor.
        start("combat-timer-duration: 2", "actionbar-format: '&6%time%s'");
        // Three seconds (60 ticks) outlast the 2-second timer; only two action-bar lines appear,
        // one of them Bob's 1s.
        run("hit Alice Bob", "wait 3");
        assertEquals(1, count("[Bob ACTION_BAR] §61s"));
        assertEquals(2, count("ACTION_BAR"));
        assertEquals(1, count("[Bob] §aCombat timer expired."));
        write("actionbar-enabled: false");
        run("combatlogreload", "hit Alice Bob", "wait 1");
        assertEquals(2, count("ACTION_BAR"));
    }

    @Test
    void quitWhileTaggedDropsEveryStack() throws Exception {
        start("combat-timer-duration: 1");
        // Kept because quit removes Alice from the server's player map.
        Player alice = server.getPlayer("Alice");
        run("give Alice diamond 3", "give Alice apple", "give Bob stick", "hit Alice Bob", "quit Alice");
        assertArrayEquals(new ItemStack[36], alice.getInventory().getContents());
        write("drop-inventory-on-combat-log: false");
        // wait 1 ends Bob's 1-second tag before he quits, so his stick stays; Alice's gold stays
        // because drops are now off.
        run("wait 1", "quit Bob", "combatlogreload", "join Alice", "join Bob", "give Alice gold", "hit Alice Bob",
                "quit Alice");
        assertEquals(List.of("[world] dropped diamond x3", "[world] dropped apple x1"), server.out.subList(2, 4));
        assertEquals(2, count("dropped"));
    }

    @Test
    void teleportOutOfPermittedWorldsWhileTaggedIsCancelledAndDrops() throws Exception {
        start();
        // Bob's move to world_nether should pass; Alice's move to arena should be cancelled and
        // drop her diamonds.
        run("give Alice diamond 3", "hit Alice Bob", "tp Bob world_nether", "tp Alice arena");
        assertEquals("world_nether", server.getPlayer("Bob").getWorld().getName());
        assertEquals("world", server.getPlayer("Alice").getWorld().getName());
        assertEquals(List.of("[Alice] §cYou cannot teleport while in combat!", "[world] dropped diamond x3"),
                server.out.subList(2, 4));
    }

    @Test
    void combatlogTogglesExemptionForOperators() throws Exception {
        start();
        // Alice's exemption keeps the first hit from tagging either player; Bob, not an operator,
        // is refused.
        run("combatlog Alice", "hit Alice Bob", "combatlog Alice", "hit Alice Bob", "as Bob combatlog Alice",
                "combatlog", "combatlog Nobody");
        assertEquals(1, count("[console] §aAlice's combat exemption: GRANTED"));
        assertEquals(1, count("[console] §aAlice's combat exemption: REMOVED"));
        assertEquals(2, count("entered combat"));
        assertEquals(1, count("[Bob] §cYou don't have permission for this command!"));
        assertEquals(1, count("[console] §cUsage: /combatlog <player>"));
        assertEquals(1, count("[console] §cPlayer not found!"));
    }

    @Test
    void combatlogreloadAppliesEditsAndRefillsKeysForOperators() throws Exception {
        start();
        write("combat-timer-duration: 7");
        run("as Bob combatlogreload", "combatlogreload", "hit Alice Bob");
        assertEquals(List.of("[Bob] §cYou don't have permission for this command!",
                "[console] §aCombatLog999 config reloaded!",
                "[Bob] §cYou entered combat! Stay for 7 seconds."), server.out.subList(0, 3));
        assertTrue(Files.readString(config.toPath()).contains("exit-combat"));
    }

    @Test
    void tagsSurviveServerReloadOnlyForOnlinePlayers() throws Exception {
        start();
        // One second passes before the reload and one after, so both players' 20 counts down to
        // 18.
        run("hit Alice Bob", "wait 1", "reload");
        assertFalse(new File(plugins, "CombatLog999/combat-tags.dat").exists());
        run("wait 1");
        assertEquals(2, count("§618 "));
        // A fresh Server has nobody online when the plugin loads, so Alice rejoining gets no
        // action bar.
        server.stop();
        server = new Server(plugins);
        server.load(getClass().getClassLoader());
        run("join Alice", "wait 1");
        assertEquals(0, count("ACTION_BAR"));
    }

    @Test
    void setExemptFromAnotherPluginStopsTagging() throws Exception {
        start().setExempt(server.getPlayer("Alice"), true);
        run("hit Bob Alice");
        assertEquals(0, count("entered combat"));
    }
}
