/*
 * Tests settings beyond the plain checks: how the censor engine shapes a replacement, infraction
 * counts that escalate the action and last a restart in violations.json, repair of an older
 * config.yml at start, and fallbacks when infraction-actions cannot be read.
 */
package me.bloodred.bannedwordseffective;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class PartsTest extends PluginTest {
    private static final String WARNED = "[to Steve] §8[§cBWE§8] §7Violation detected";

    @Test
    void censorEngineSettingsChangeTheCensoredSign() throws Exception {
        // Without the engine each character becomes a star: badword gives seven and bad gives
        // three.
        configure("checks.sign.action", "CENSOR", "banned-words.sign", List.of("bad"));
        run("join Steve");
        assertEquals("Sign placed: *******|***||\n", run("sign Steve badword|bad"));
        // badword has seven letters, at least min-length 5, so its first 1 and last 2 stay and the
        // middle four become #; bad, shorter than 5, still gets plain stars.
        configure("censor-engine.enabled", true, "censor-engine.censor-using", List.of("#"), "censor-engine.min-length", 5,
                "censor-engine.ignored-length.start", 1, "censor-engine.ignored-length.end", 2);
        assertEquals("Sign placed: b####rd|***||\n", run("sign Steve badword|bad"));
    }

    @Test
    void infractionActionEscalatesByTheCountThatLastsARestart() throws Exception {
        configure("checks.chat.action", "CENSOR");
        // This violation is recorded with action CENSOR, as the file check at the end shows.
        run("join Steve", "chat Steve badword");
        configure("checks.chat.action", "INFRACTION");
        assertEquals(WARNED + "\n", run("chat Steve badword"));
        // The next violation escalates from the warning to a kick.
        assertEquals("Steve was kicked: Violation detected\n", run("chat Steve badword"));
        // After the restart the count is read back, so the first violation of the new run still
        // kicks.
        restart();
        run("join Steve");
        assertEquals("Steve was kicked: Violation detected\n", run("chat Steve badword"));
        assertTrue(Files.readString(file("violations.json").toPath()).contains("\"action\": \"CENSOR\""));
    }

    @Test
    void olderConfigIsMendedAtStartWithABackup() throws Exception {
        stop();
        // The older file has an unknown key and a regex word, lacks most settings, and
        // single-quotes the pattern so YAML keeps its backslash.
        Files.writeString(file("config.yml").toPath(), "enabled: true\nmystery: 1\nbanned-words:\n  global:\n    - zombie\n    - '[s]keleton\\b'\n");
        start();
        YamlConfiguration config = savedConfig();
        // Words are kept as written, the unknown key is dropped, missing settings get their
        // shipped values and comments, and one backup of the old file is made.
        assertEquals(List.of("zombie", "[s]keleton\\b"), config.getStringList("banned-words.global"));
        assertFalse(config.contains("mystery"));
        assertEquals(3, config.getInt("censor-engine.min-length", 0));
        assertEquals(List.of("*", "#", "@", "$", "%"), config.getStringList("censor-engine.censor-using"));
        assertTrue(Files.readString(file("config.yml").toPath()).contains("# Reports each violation to a Discord webhook"));
        assertEquals(1, file("backups").list().length);
        run("join Steve");
        assertTrue(run("chat Steve zombie").contains(WARNED));
        // The kept pattern [s]keleton\b matches skeleton.
        assertTrue(run("chat Steve skeleton").contains(WARNED));
    }

    @Test
    void infractionActionsThatCannotBeReadFallBack() throws Exception {
        // Setting null removes the key, so the check logs a warning and falls back to cancelling
        // with the warning.
        configure("checks.chat.action", "INFRACTION", "checks.chat.infraction-actions", null);
        run("join Steve");
        assertEquals("[WARNING] [BannedWordsEffective] No infraction-actions defined for chat check\n" + WARNED + "\n",
                run("chat Steve badword"));
        // A threshold that is not a number is skipped with a warning, and threshold 1 applies: the
        // kick.
        configure("checks.chat.infraction-actions.1", "KICK", "checks.chat.infraction-actions.once", "ACCOUNT_BAN");
        assertEquals("[WARNING] [BannedWordsEffective] Invalid infraction threshold: once\nSteve was kicked: Violation detected\n",
                run("chat Steve badword"));
    }
}
