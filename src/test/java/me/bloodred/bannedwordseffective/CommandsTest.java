/*
 * Exercises each bwe subcommand from the console, which may do anything, and from players: Steve
 * is made an operator before joining and Alex is not. Each test reads the reply and then the saved
 * config.yml or the next chat line, to show that a change is written to disk and in force without
 * a restart. Replies to a player print after a [to name] marker, replies to the console print
 * bare.
 */
package me.bloodred.bannedwordseffective;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommandsTest extends PluginTest {
    private static final String PREFIX = "§8[§cBWE§8] §7";

    @BeforeEach
    void joinPlayers() throws Exception {
        run("op Steve", "join Steve", "join Alex");
    }

    @Test
    void addSavesTheWordAndCatchesItAtOnce() throws Exception {
        // The word is saved and the chat check uses it at once, matching CREEPER regardless of
        // case.
        assertEquals("[to Steve] " + PREFIX + "Added 'creeper' to chat list\n", run("cmd Steve /bwe add chat creeper"));
        assertTrue(savedConfig().getStringList("banned-words.chat").contains("creeper"));
        assertTrue(run("chat Alex a CREEPER").contains("[to Alex] " + PREFIX + "Violation detected"));
        // Adding a word already listed changes nothing and says so.
        assertEquals(PREFIX + "Word already exists in chat list\n", run("bwe add chat creeper"));
        assertEquals(PREFIX + "Usage: /bwe add <category> <word>\n", run("bwe add chat"));
        // A category name that is not known is refused.
        assertTrue(run("bwe add colours red").startsWith(PREFIX + "Invalid category!"));
    }

    @Test
    void removeTakesTheWordOut() throws Exception {
        assertEquals(PREFIX + "Removed 'badword' from global list\n", run("bwe remove global badword"));
        assertFalse(savedConfig().getStringList("banned-words.global").contains("badword"));
        // With badword gone from the global list, Alex's line passes.
        assertEquals("<Alex> badword\n", run("chat Alex badword"));
        // Removing it a second time reports it missing.
        assertEquals("[to Steve] " + PREFIX + "Word not found in global list\n", run("cmd Steve /bwe remove global badword"));
    }

    @Test
    void reloadReadsTheEditedFile() throws Exception {
        String config = Files.readString(file("config.yml").toPath());
        // The edit swaps spamword for zombie on disk only; until bwe reload the running plug-in
        // still lets zombie through.
        Files.writeString(file("config.yml").toPath(), config.replace("- spamword", "- zombie"));
        assertEquals("<Alex> zombie\n", run("chat Alex zombie"));
        assertEquals(PREFIX + "Configuration reloaded!\n", run("bwe reload"));
        assertTrue(run("chat Alex zombie").contains("Violation detected"));
    }

    @Test
    void toggleTurnsChecksOffAndOn() throws Exception {
        // toggle flips the enabled state each time it runs, from a player or the console.
        assertEquals("[to Steve] " + PREFIX + "Plugin disabled\n", run("cmd Steve /bwe toggle"));
        assertEquals("<Alex> badword\n", run("chat Alex badword"));
        assertEquals(PREFIX + "Plugin enabled\n", run("bwe toggle"));
        assertTrue(run("chat Alex badword").contains("Violation detected"));
    }

    @Test
    void messageSetsTheTextPlayersAreSent() throws Exception {
        // The text is stored as typed, %word% included, and the placeholder is filled only when
        // the message is sent.
        assertEquals(PREFIX + "Message chat-violation updated!\n", run("bwe message chat-violation Please do not say %word%"));
        assertEquals("Please do not say %word%", savedConfig().getString("messages.chat-violation"));
        assertEquals("[to Alex] " + PREFIX + "Please do not say badword\n", run("chat Alex badword"));
    }

    @Test
    void webhookCommandTurnsTheWebhookOnAndOff() throws Exception {
        // Both settings are changed by command, then the restart shows the saved values alone turn
        // the webhook on.
        run("bwe webhook url https://discord.com/api/webhooks/42/token", "cmd Steve /bwe webhook enabled true");
        assertEquals(true, savedConfig().get("discord-webhook.enabled"));
        restart();
        run("join Alex", "chat Alex badword");
        // The post reaches the listener under the v9 API path rather than the configured one.
        assertEquals(1, LocalListener.await("POST /api/v9/webhooks/42/token", 1));
        assertEquals(PREFIX + "Webhook setting enabled updated!\n", run("bwe webhook enabled false"));
        run("chat Alex badword");
        // After turning it off the test waits a second and expects still just the one earlier
        // post.
        Thread.sleep(1000);
        assertEquals(1, LocalListener.count("POST /api/v9/webhooks/42/token"));
    }

    @Test
    void helpListsTheCommands() throws Exception {
        // A bare bwe and a subcommand that is not known both print the help.
        assertTrue(run("bwe").startsWith(PREFIX + "Commands:\n§6/bwe reload §f- Reload config\n"));
        assertTrue(run("cmd Alex /bwe what").contains("/bwe webhook <setting> <value>"));
    }

    @Test
    void playerWhoIsNotAnOperatorChangesNothing() throws Exception {
        String config = Files.readString(file("config.yml").toPath());
        // Each subcommand that changes something is refused for a non-operator with the same
        // reply.
        for (String command : List.of("reload", "add chat x", "remove global badword", "toggle", "message prefix x", "webhook enabled true")) {
            assertEquals("[to Alex] " + PREFIX + "No permission!\n", run("cmd Alex /bwe " + command));
        }
        // The file stays unchanged and badword is still caught.
        assertEquals(config, Files.readString(file("config.yml").toPath()));
        assertTrue(run("chat Alex badword").contains("Violation detected"));
    }
}
