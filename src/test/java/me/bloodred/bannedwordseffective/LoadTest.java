/*
 * Checks that the plug-in starts: it logs its enable line, copies the config.yml shipped in
 * resources unchanged into its data folder, and cancels a banned chat line while a clean one is
 * echoed.
 */
package me.bloodred.bannedwordseffective;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class LoadTest extends PluginTest {
    @Test
    void startWritesTheShippedConfig() throws Exception {
        assertTrue(output().contains("Enabling BannedWordsEffective v1.0.0"));
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), Files.readString(file("config.yml").toPath()));
    }

    @Test
    void bannedChatLineIsCancelledAndCleanOneGoesThrough() throws Exception {
        run("join Steve");
        String out = run("chat Steve what a BADWORD");
        assertTrue(out.contains("[to Steve] §8[§cBWE§8] §7Violation detected"), out);
        // A cancelled line is never broadcast, so no chat line from Steve appears.
        assertFalse(out.contains("<Steve>"), out);
        assertEquals("<Steve> hello\n", run("chat Steve hello"));
    }
}
