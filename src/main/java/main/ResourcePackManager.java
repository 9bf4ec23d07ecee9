/*
 * Builds one resource pack and delivers it. It finds pack folders under resourcepacks and merges
 * their files into output/pack.zip. It records the zip's SHA-1 and serves the file from the JDK's
 * built-in HTTP server at /pack.zip. It pushes the URL and hash to players and kicks players who
 * decline, if configured. The constructor must run its steps in order: folders, zip and hash, then
 * the server, which sets the URLs that sending depends on. The reloadpack and assignpack commands
 * rebuild the zip or change the advertised URL at runtime.
 */
package main;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class ResourcePackManager implements Listener, CommandExecutor {
    private final JavaPlugin plugin;
    private FileConfiguration config;
    /**
     * Stays null until a zip has been built; sendResourcePack refuses to send while it is null.
     */
    private byte[] combinedResourcePackHash;
    private List<Path> resourcePackPaths;
    /**
     * Advertised URL; assignpack can replace it, while localPackUrl keeps the self-served address
     * for comparison.
     */
    private String resourcePackUrl;
    private String localPackUrl;
    private HttpServer httpServer;

    public ResourcePackManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
        setupResourcePackFolder();
        combineAndZipResourcePacks();
        setupHttpServer();
        // Both commands must be declared in plugin.yml, since getCommand returns null for
        // undeclared names.
        plugin.getCommand("reloadpack").setExecutor(this);
        plugin.getCommand("assignpack").setExecutor(this);
    }

    private void setupResourcePackFolder() {
        Path resourcePacksFolder = Paths.get(plugin.getDataFolder().getPath(), "resourcepacks");
        Path outputFolder = Paths.get(plugin.getDataFolder().getPath(), "output");

        try {
            Files.createDirectories(resourcePacksFolder);
            Files.createDirectories(outputFolder);
            plugin.getLogger().info("Resource packs folder: " + resourcePacksFolder);
        } catch (IOException e) {
            plugin.getLogger().severe("Folder creation failed: " + e.getMessage());
        }
    }

    private void combineAndZipResourcePacks() {
        Path resourcePacksFolder = Paths.get(plugin.getDataFolder().getPath(), "resourcepacks");
        Path outputFolder = Paths.get(plugin.getDataFolder().getPath(), "output");

        try {
            // A pack is any directory (up to one level deep) containing pack.mcmeta
            resourcePackPaths = Files.walk(resourcePacksFolder, 2)
                    .filter(path -> path.getFileName().toString().equals("pack.mcmeta"))
                    .map(Path::getParent)
                    .collect(Collectors.toList());

            plugin.getLogger().info("Found " + resourcePackPaths.size() + " resource packs");

            // With no packs found, pack.zip is not rewritten and the hash keeps its earlier value,
            // which is null at startup.
            if (!resourcePackPaths.isEmpty()) {
                Path zipPath = outputFolder.resolve("pack.zip");

                // Opening the stream truncates any earlier pack.zip. Every pack's files are
                // written at the zip root, so the packs merge into one.
                try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath.toFile()))) {
                    for (Path packPath : resourcePackPaths) {
                        Files.walk(packPath)
                                .filter(path -> !Files.isDirectory(path))
                                .forEach(path -> {
                                    try {
                                        // Names are relative to the pack root with forward
                                        // slashes, as zip entries require. For example,
                                        // A\assets\x.png becomes assets/x.png.
                                        String entryName = packPath.relativize(path).toString().replace('\\', '/');
                                        zos.putNextEntry(new ZipEntry(entryName));
                                        Files.copy(path, zos);
                                        zos.closeEntry();
                                    } catch (IOException e) {
                                        // A failure on one file is logged, and the walk continues
                                        // with the next file.
                                        plugin.getLogger().severe("ZIP error: " + e.getMessage());
                                    }
                                });
                    }
                }

                // Hashing happens after the try block has closed the stream, so the digest covers
                // the complete file, including the zip's closing directory.
                combinedResourcePackHash = generateSHA1Hash(Files.readAllBytes(zipPath));
                plugin.getLogger().info("Resource pack SHA-1: " + bytesToHex(combinedResourcePackHash));
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Resource pack merge failed: " + e.getMessage());
        }
    }

    private void setupHttpServer() {
        String ip = config.getString("server.ip", "0.0.0.0");
        int port = config.getInt("server.pack-port", 8163);

        try {
            httpServer = HttpServer.create(new InetSocketAddress(ip, port), 0);
            // The handler reads pack.zip from disk on each request, so a zip rebuilt by reloadpack
            // is served without restarting the server.
            httpServer.createContext("/pack.zip", exchange -> {
                try {
                    Path zipPath = Paths.get(plugin.getDataFolder().getPath(), "output", "pack.zip");
                    // The response length is the file size; a missing file throws here and falls
                    // into the 500 branch.
                    exchange.sendResponseHeaders(200, Files.size(zipPath));
                    Files.copy(zipPath, exchange.getResponseBody());
                } catch (IOException e) {
                    sendErrorResponse(exchange, 500, "Internal Server Error");
                    plugin.getLogger().severe("HTTP error: " + e.getMessage());
                } finally {
                    exchange.close();
                }
            });

            httpServer.start();
            // Clients cannot connect to a wildcard address, so in that case the local host's
            // address is advertised. Both URL fields start out equal, which is what lets the hash
            // go out with the pack.
            resourcePackUrl = localPackUrl = "http://"
                    + (httpServer.getAddress().getAddress().isAnyLocalAddress() ? InetAddress.getLocalHost().getHostAddress() : ip)
                    + ":" + port + "/pack.zip";
            plugin.getLogger().info("Resource pack server: " + resourcePackUrl);

        } catch (IOException e) {
            plugin.getLogger().severe("HTTP server failed: " + e.getMessage());
        }
    }

    private void sendErrorResponse(HttpExchange exchange, int code, String message) {
        try {
            // The length counts characters, which equals the byte count for the plain ASCII
            // messages passed here.
            exchange.sendResponseHeaders(code, message.length());
            OutputStream os = exchange.getResponseBody();
            os.write(message.getBytes());
            os.close();
        } catch (IOException ignored) {}
    }

    public void shutdownHttpServer() {
        if (httpServer != null) {
            // A delay of 0 stops the server at once, without waiting for exchanges still in
            // progress.
            httpServer.stop(0);
            plugin.getLogger().info("Stopped resource pack server");
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked once for both commands before dispatching on the command name.
        if (!sender.hasPermission("packmaster.admin")) {
            sender.sendMessage(ChatColor.RED + "Insufficient permissions!");
            return true;
        }

        switch (command.getName().toLowerCase()) {
            case "reloadpack":
                // Rebuilds the zip and hash but sends nothing; players get the new pack on their
                // next join or on assignpack.
                combineAndZipResourcePacks();
                sender.sendMessage(ChatColor.GREEN + "Resource packs reloaded!");
                return true;

            case "assignpack":
                // Without an argument, assignpack just resends the current URL to everyone online.
                if (args.length > 0) {
                    resourcePackUrl = args[0];
                    sender.sendMessage(ChatColor.GREEN + "New resource pack URL set!");
                }
                sendResourcePack();
                return true;
        }
        // Returning false makes Bukkit show the command's usage text.
        return false;
    }

    public void sendResourcePack() {
        if (combinedResourcePackHash == null || resourcePackUrl == null) {
            plugin.getLogger().severe("Resource pack not initialized!");
            return;
        }

        Bukkit.getOnlinePlayers().forEach(this::sendResourcePackToPlayer);
    }

    void sendResourcePackToPlayer(Player player) {
        try {
            // The hash describes only the locally built zip, so it is sent only while the
            // advertised URL is still the local one. For a URL set by assignpack, null is passed
            // instead.
            player.setResourcePack(resourcePackUrl, resourcePackUrl.equals(localPackUrl) ? combinedResourcePackHash : null);
            plugin.getLogger().info("Sent pack to " + player.getName());
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to send to " + player.getName() + ": " + e.getMessage());
        }
    }

    @EventHandler
    public void onResourcePackStatus(PlayerResourcePackStatusEvent event) {
        Player player = event.getPlayer();
        // Only DECLINED triggers the kick; other statuses, such as a failed download, are ignored
        // here.
        if (event.getStatus() == PlayerResourcePackStatusEvent.Status.DECLINED
                && config.getBoolean("resourcepack.kick-on-decline", true)) {
            // &-prefixed color codes in the configured message are turned into chat colors.
            String message = ChatColor.translateAlternateColorCodes('&',
                    config.getString("resourcepack.kick-message", "&cResource pack required!"));
            player.kickPlayer(message);
        }
    }

    private String bytesToHex(byte[] hash) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : hash) {
            // Masking with 0xff turns negative bytes into 0–255; for example, -1 becomes "ff", and
            // 10 becomes "a", which the next step pads to "0a".
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }

    private byte[] generateSHA1Hash(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return digest.digest(data);
        } catch (NoSuchAlgorithmException e) {
            plugin.getLogger().severe("SHA-1 unavailable: " + e.getMessage());
            return null;
        }
    }

    // Getters
    public byte[] getCombinedResourcePackHash() { return combinedResourcePackHash; }
    /**
     * Returns the internal list itself; it is null before the first pack scan, or if that scan
     * failed.
     */
    public List<Path> getResourcePackPaths() { return resourcePackPaths; }
    public JavaPlugin getPlugin() { return plugin; }
}
