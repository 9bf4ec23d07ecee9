// Stand-in for the Minecraft server, not rebuilt: loads the plug-in through its plugin.yml and runs console lines.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent.Status;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {
    private final JavaPlugin plugin;

    public StandInServer(File pluginsFolder) throws Exception {
        Bukkit.pluginManager = new PluginManager();
        Bukkit.scheduler = new BukkitScheduler();
        Bukkit.players = new ConcurrentHashMap<>();
        Map<String, ?> description;
        try (InputStream in = StandInServer.class.getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        }
        // Unlike a real server, the main class is loaded with the caller's own class loader and
        // enabled at once, with no per-plugin class loader or dependency order.
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        plugin.init(description, pluginsFolder);
        plugin.onLoad();
        plugin.onEnable();
    }

    // join NAME [op] | status NAME STATUS | as NAME COMMAND [ARGS] | COMMAND [ARGS]
    public void run(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "join" -> {
                Player player = new Player(words[1], words.length > 2 && words[2].equals("op"));
                Bukkit.players.put(player.getName(), player);
                Bukkit.pluginManager.callEvent(new PlayerJoinEvent(player));
            }
            case "status" -> {
                Player player = Bukkit.players.get(words[1]);
                Status status = Status.valueOf(words[2]);
                player.setResourcePackStatus(status);
                Bukkit.pluginManager.callEvent(new PlayerResourcePackStatusEvent(player, status));
            }
            case "as" -> dispatch(Bukkit.players.get(words[1]), Arrays.copyOfRange(words, 2, words.length));
            default -> dispatch(new CommandSender("CONSOLE", true), words);
        }
    }

    private void dispatch(CommandSender sender, String[] words) {
        Command command = plugin.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command");
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    public void stop() {
        plugin.onDisable();
        Bukkit.scheduler.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("plugins"));
        Scanner console = new Scanner(System.in);
        for (String line; console.hasNextLine() && !(line = console.nextLine()).trim().equals("stop"); ) {
            try {
                if (!line.isBlank()) server.run(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        server.stop();
    }
}
