package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

// Stand-in for Bukkit's JavaPlugin.
public abstract class JavaPlugin {

    private Server server;
    private File dataFolder;
    private File configFile;
    private FileConfiguration config;

    public void init(Server server, String name) {
        this.server = server;
        dataFolder = new File(server.pluginsFolder, name);
        configFile = new File(dataFolder, "config.yml");
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return Logger.getLogger(dataFolder.getName());
    }

    public void saveDefaultConfig() {
        if (configFile.exists()) {
            return;
        }
        dataFolder.mkdirs();
        try (InputStream bundled = getClass().getResourceAsStream("/config.yml")) {
            Files.copy(bundled, configFile.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /**
     * No defaults are read from the bundled config.yml, unlike Bukkit, so missing keys read as
     * unset.
     */
    public void reloadConfig() {
        config = new FileConfiguration();
        if (configFile.exists()) {
            config.load(configFile);
        }
    }

    public void saveConfig() {
        // A failed save throws here; Bukkit logs it instead.
        config.save(configFile);
    }
}
