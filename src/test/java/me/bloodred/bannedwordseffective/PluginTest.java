package me.bloodred.bannedwordseffective;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/** Runs the plug-in in the stand-in server, loaded through its plugin.yml as the console loads it, and reads what is printed;
 * the outside services are answered by the local listener. */
abstract class PluginTest {
    /**
     * Each test gets a fresh server folder.
     */
    @TempDir
    File root;
    private ByteArrayOutputStream printed;
    private Server server;
    private Console console;

    @BeforeEach
    void start() throws Exception {
        // The listener is shared by all tests and started only once.
        LocalListener.start();
        printed = new ByteArrayOutputStream();
        server = new Server(root, new PrintStream(printed, true, StandardCharsets.UTF_8));
        // The plug-in is loaded from target/classes, so it must be compiled before the tests run.
        server.getPluginManager().loadPlugin(new File("target/classes"));
        console = new Console(server);
    }

    @AfterEach
    void stop() throws Exception {
        console.handle("stop");
    }

    void restart() throws Exception {
        stop();
        start();
    }

    /** Acts on console lines, lets the main thread run what they queued, and returns what they printed. */
    String run(String... lines) throws Exception {
        // Only the output of this call is returned.
        int from = printed.size();
        for (String line : lines) {
            console.handle(line);
        }
        // Waits on an empty main-thread task so that whatever the lines queued has printed before
        // the output is read.
        server.getScheduler().runOnMain(() -> { });
        byte[] bytes = printed.toByteArray();
        return new String(Arrays.copyOfRange(bytes, from, bytes.length), StandardCharsets.UTF_8);
    }

    String output() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** Waits up to ten seconds for the text to be printed. */
    boolean await(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !output().contains(text); i++) {
            Thread.sleep(100);
        }
        return output().contains(text);
    }

    File file(String name) {
        return new File(root, "plugins/BannedWordsEffective/" + name);
    }

    YamlConfiguration savedConfig() {
        return YamlConfiguration.loadConfiguration(file("config.yml"));
    }

    /** Sets values of config.yml on disk, as an admin edits it, then runs bwe reload. */
    void configure(Object... pathsAndValues) throws Exception {
        YamlConfiguration config = savedConfig();
        // Arguments come in path and value pairs. A null value removes the path.
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            config.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        config.save(file("config.yml"));
        // The reload makes the edited file take effect.
        run("bwe reload");
    }
}
