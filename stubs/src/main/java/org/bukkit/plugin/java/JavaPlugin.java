// Stand-in for the Bukkit API, which no reachable registry serves.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    /**
     * Prints each record to standard output as "[LEVEL] [Name] message", without formatting its
     * parameters and without the server's log handlers.
     */
    private final Logger logger = new Logger(getClass().getSimpleName(), null) {
        @Override
        public void log(LogRecord record) {
            System.out.println("[" + record.getLevel() + "] [" + getName() + "] " + record.getMessage());
        }
    };
    private final Map<String, Command> commands = new HashMap<>();
    private File dataFolder;
    private FileConfiguration config;

    // Called by the StandInServer with the plugin.yml it read
    public final void init(Map<String, ?> description, File pluginsFolder) {
        dataFolder = new File(pluginsFolder, (String) description.get("name"));
        ((Map<String, ?>) description.get("commands")).keySet().forEach(command -> commands.put(command, new Command(command)));
    }

    public void onLoad() {}
    public void onEnable() {}
    public void onDisable() {}

    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }

    // Null where plugin.yml declares no such command
    public Command getCommand(String name) { return commands.get(name); }

    /**
     * Reads only the data folder's config.yml and throws if that file is missing, whereas Bukkit
     * gives an empty configuration with the jar's config.yml as defaults.
     */
    public FileConfiguration getConfig() {
        if (config == null) {
            try (InputStream in = new FileInputStream(new File(dataFolder, "config.yml"))) {
                config = new FileConfiguration(Objects.requireNonNullElse(new Yaml().<Map<?, ?>>load(in), Map.of()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return config;
    }

    // Copies the jar's config.yml into the data folder when it is absent
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
