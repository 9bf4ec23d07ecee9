package main;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.StandInServer;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent.Status;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// PackMaster as the stand-in server loads it
class PackMasterTest {
    /**
     * Collects all output since start redirected System.out and is never cleared, so later checks
     * in a test also see earlier messages.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    @TempDir
    Path plugins;
    private Path zip;
    private String url;
    private StandInServer server;

    private void start(String resourcepackConfig, String... packs) throws Exception {
        // Port 0 is bound only to learn a free port; the socket closes when the try ends, so the
        // plugin can bind the port written to pack-port.
        try (ServerSocket socket = new ServerSocket(0)) {
            url = "http://" + InetAddress.getLocalHost().getHostAddress() + ":" + socket.getLocalPort() + "/pack.zip";
            Files.createDirectories(plugins.resolve("PackMaster"));
            // The extra settings are spliced into the same flow mapping, so "auto-send: false"
            // becomes one more key; four ticks at the stub scheduler's 50 ms tick is 200 ms, which
            // the 500 ms sleeps outlast.
            Files.writeString(plugins.resolve("PackMaster/config.yml"), "server: {pack-port: " + socket.getLocalPort()
                    + "}\nresourcepack: {send-delay-ticks: 4, kick-message: '&aBye', " + resourcepackConfig + "}\n");
        }
        for (String pack : packs) addPack(pack);
        zip = plugins.resolve("PackMaster/output/pack.zip");
        // Redirected before the server starts so that messages logged at startup are captured too.
        System.setOut(new PrintStream(console, true, UTF_8));
        server = new StandInServer(plugins.toFile());
    }

    private void addPack(String name) throws Exception {
        // createDirectories returns the assets folder, so its parent is the pack root; for "a"
        // that holds pack.mcmeta "{}" and assets/a.txt containing "a".
        Path pack = Files.createDirectories(plugins.resolve("PackMaster/resourcepacks/" + name + "/assets")).getParent();
        Files.writeString(pack.resolve("pack.mcmeta"), "{}");
        Files.writeString(pack.resolve("assets/" + name + ".txt"), name);
    }

    private List<String> zipEntries() throws Exception {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            // Sorted so the comparison does not depend on the order of entries in the zip.
            return file.stream().map(entry -> entry.getName()).sorted().toList();
        }
    }

    // Whether the player was shown the current zip at that URL
    private boolean sent(String player, String packUrl) throws Exception {
        // Hashes the zip as it is now, in the lowercase hex the stub player prints, so a rebuilt
        // zip no longer matches an earlier send.
        String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(zip)));
        return shown().contains("[" + player + "] Resource pack " + packUrl + " SHA-1 " + sha1);
    }

    private String shown() {
        return console.toString(UTF_8);
    }

    private List<String> online() {
        return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
    }

    @AfterEach
    void stop() { server.stop(); }

    @Test
    void startMergesEveryPackAndJoinSendsItsSha1AfterTheDelay() throws Exception {
        start("", "a", "b");
        assertEquals(List.of("assets/a.txt", "assets/b.txt", "pack.mcmeta"), zipEntries());
        server.run("join alex");
        // Checked straight after the join, before the send delay has passed.
        assertFalse(sent("alex", url));
        Thread.sleep(500);
        assertTrue(sent("alex", url));
    }

    @Test
    void downloadServesTheZipElse500() throws Exception {
        start("", "a");
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).build();
        assertArrayEquals(Files.readAllBytes(zip), HttpClient.newHttpClient().send(request, BodyHandlers.ofByteArray()).body());
        Files.delete(zip);
        // With the zip gone, the same URL must answer with status 500 instead of a body.
        assertEquals(500, HttpClient.newHttpClient().send(request, BodyHandlers.discarding()).statusCode());
    }

    @Test
    void reloadpackNeedsAdminAndMergesAgain() throws Exception {
        start("", "a");
        addPack("b");
        server.run("join alex");
        server.run("as alex reloadpack");
        // alex joined without op, and the stub sender holds no permission without it.
        assertTrue(shown().contains("[alex] \u00a7cInsufficient permissions!"));
        assertFalse(zipEntries().contains("assets/b.txt"));
        server.run("reloadpack");
        assertTrue(zipEntries().contains("assets/b.txt"));
    }

    @Test
    void assignpackSendsTheNewUrlToEveryOnlinePlayer() throws Exception {
        start("auto-send: false", "a");
        server.run("join alex");
        server.run("join bob");
        server.run("assignpack http://packs.test/new.zip");
        // The message ends in a newline with no SHA-1 suffix, so these sends carried no hash.
        assertTrue(shown().contains("[alex] Resource pack http://packs.test/new.zip\n") && shown().contains("[bob] Resource pack http://packs.test/new.zip\n"));
    }

    @Test
    void joinSendsNothingWithoutAutoSend() throws Exception {
        start("auto-send: false", "a");
        server.run("join alex");
        Thread.sleep(500);
        assertFalse(shown().contains("[alex] Resource pack"));
    }

    @Test
    void declineKicksWithTheTranslatedMessageAndOtherStatusesStay() throws Exception {
        start("auto-send: false", "a");
        server.run("join alex");
        server.run("join bob");
        server.run("status alex DECLINED");
        server.run("status bob ACCEPTED");
        // The '&a' in kick-message must reach the kick as the section-sign code.
        assertTrue(shown().contains("alex was kicked: \u00a7aBye"));
        assertEquals(List.of("bob"), online());
    }

    @Test
    void declineKeepsThePlayerWithoutKickOnDecline() throws Exception {
        start("kick-on-decline: false", "a");
        server.run("join alex");
        server.run("status alex DECLINED");
        assertEquals(List.of("alex"), online());
    }

    @Test
    void stopClosesTheHttpPort() throws Exception {
        start("", "a");
        server.stop();
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", URI.create(url).getPort()));
    }

    @Test
    void withoutForceResendOnlyAPlayerWithoutThePackGetsIt() throws Exception {
        start("force-resend-on-reload: false", "a");
        // This player is built by hand and never enters the player map, so it already counts as
        // having the pack when its join event fires.
        Player alex = new Player("alex", false);
        alex.setResourcePackStatus(Status.SUCCESSFULLY_LOADED);
        Bukkit.getPluginManager().callEvent(new PlayerJoinEvent(alex));
        server.run("join bob");
        Thread.sleep(500);
        assertFalse(shown().contains("[alex] Resource pack"));
        assertTrue(sent("bob", url));
    }

    @Test
    void emptyResourcepacksFolderSendsNoPack() throws Exception {
        start("");
        // No packs were added, so the plugin must report that it has no pack.
        assertTrue(shown().contains("Resource pack not initialized!"));
    }
}
