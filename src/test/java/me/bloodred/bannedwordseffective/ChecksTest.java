/*
 * Drives the plug-in through console lines that make a player join, chat, write signs and books,
 * rename at an anvil or run commands, and checks what is printed under each configured action.
 * Every test starts with Steve joined. Each configure call rewrites config.yml and reloads it, so
 * the assertions after it see the new setting. The expected text shows badword in the global list,
 * so every check catches it, and spamword only in the chat check's own list, both matched
 * regardless of case.
 */
package me.bloodred.bannedwordseffective;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChecksTest extends PluginTest {
    /**
     * The warning Steve gets with the shipped messages: the prefix, then the violation text; tests
     * match it as a substring because other lines may follow it.
     */
    private static final String WARNED = "[to Steve] §8[§cBWE§8] §7Violation detected";

    @BeforeEach
    void joinSteve() throws Exception {
        run("join Steve");
    }

    @Test
    void chatCensorLetsTheLineThroughStarred() throws Exception {
        configure("checks.chat.action", "CENSOR");
        // CENSOR replaces each matched character with a star: BadWord has seven letters, so it
        // becomes seven stars and the rest of the line is kept.
        assertEquals("<Steve> what a ******* day\n", run("chat Steve what a BadWord day"));
    }

    @Test
    void bannedUserNameOrDisplayNameIsKicked() throws Exception {
        // A banned word inside a user name is enough, since xBadWordx holds BadWord.
        assertTrue(run("join xBadWordx").contains("xBadWordx was kicked: Invalid username/display name"));
        // The rest of the join line after the user name is read as a display name, so Alex is
        // kicked over the display name alone, while Sam the Builder passes.
        assertTrue(run("join Alex the idiot").contains("Alex was kicked: Invalid username/display name"));
        assertFalse(run("join Sam Sam the Builder").contains("kicked"));
    }

    @Test
    void signsAreCancelledOrPlacedCensored() throws Exception {
        // Sign lines are separated by bars, and one banned line cancels the whole sign.
        String out = run("sign Steve hello|a badword|x|y");
        assertTrue(out.contains(WARNED) && out.contains("The sign was cancelled"), out);
        configure("checks.sign.action", "CENSOR");
        // With CENSOR the sign is placed with the word starred; only three lines are given, so the
        // fourth prints empty, hence the trailing bar.
        assertEquals("Sign placed: hello|a *******|x|\n", run("sign Steve hello|a badword|x"));
    }

    @Test
    void booksAreCancelledOrSavedCensored() throws Exception {
        // Only the third page holds the word, yet the whole edit is cancelled.
        String out = run("book Steve clean|page|badword");
        assertTrue(out.contains(WARNED) && out.contains("The book edit was cancelled"), out);
        configure("checks.book.action", "CENSOR");
        // Pages are separated by bars and each is censored on its own, so both pages holding
        // badword come back starred.
        assertEquals("Book saved: a *******|one|two *******\n", run("book Steve a badword|one|two badword"));
    }

    @Test
    void bannedAnvilRenameLeavesNoResult() throws Exception {
        String out = run("anvil Steve Sword of badword");
        // A banned rename clears the anvil result, while the clean name Sword leaves a result.
        assertTrue(out.contains(WARNED) && out.contains("Anvil result: none"), out);
        assertEquals("Anvil result: Sword\n", run("anvil Steve Sword"));
    }

    @Test
    void playerCommandIsBlockedButBweNever() throws Exception {
        // A banned word in a player's command line cancels it and only the warning is printed, so
        // the message command never runs.
        assertEquals(WARNED + "\n", run("cmd Steve /msg Alex badword"));
        // The plug-in's own command is not checked, so it goes through and then refuses the
        // non-operator; the short and the full command name both behave so.
        assertTrue(run("cmd Steve /bwe add chat badword").contains("No permission!"));
        assertTrue(run("cmd Steve /bannedwordseffective remove chat badword").contains("No permission!"));
    }

    @Test
    void consoleCommandIsBlockedButBweNever() throws Exception {
        // From the console a banned command is dropped silently, while a clean one reaches the
        // server, which does not know say.
        assertEquals("", run("say badword"));
        assertTrue(run("say hello").contains("Unknown command: say"));
        // The console's bwe line is not blocked though it holds badword, and answers that the word
        // is already listed.
        assertTrue(run("bwe add global badword").contains("Word already exists in global list"));
    }

    @Test
    void cancelEventSendsTheMessageWithTheWord() throws Exception {
        // %word% is filled with the matched word and the & colour code becomes a section-sign code
        // after the prefix.
        configure("messages.chat-violation", "&cDo not say %word%");
        assertEquals("[to Steve] §8[§cBWE§8] §7§cDo not say badword\n", run("chat Steve badword"));
        // An action name that is not known gives the same result as the cancel action above.
        configure("checks.chat.action", "SHOUT");
        assertEquals("[to Steve] §8[§cBWE§8] §7§cDo not say badword\n", run("chat Steve badword"));
    }

    @Test
    void kickAndBans() throws Exception {
        configure("checks.chat.action", "KICK");
        // KICK kicks with the violation text as the reason.
        assertEquals("Steve was kicked: Violation detected\n", run("chat Steve badword"));
        configure("checks.chat.action", "ACCOUNT_BAN");
        // Steve rejoins after the kick, and Alex joins for the IP ban later in this test.
        run("join Steve", "join Alex");
        // ACCOUNT_BAN bans before kicking, so the next join is refused.
        assertEquals("Banned Steve: Violation detected\nSteve was kicked: Violation detected\n", run("chat Steve badword"));
        assertTrue(run("join Steve").contains("Steve could not join: banned"));
        configure("checks.chat.action", "IP_BAN");
        // IP_BAN also kicks and refuses Alex's rejoin, while Sam can still join.
        assertTrue(run("chat Alex badword").contains("Alex was kicked"));
        assertTrue(run("join Alex").contains("Alex could not join: banned"));
        assertTrue(run("join Sam").contains("Sam joined the game"));
    }

    @Test
    void runDispatchesTheCommandOnTheMainThread() throws Exception {
        // RUN fills {player} and {word} into the configured command and runs it; the command here
        // stores its text in messages.last, so the saved config proves it ran.
        configure("checks.chat.action", "RUN", "checks.chat.command", "bwe message last {player} said {word}");
        String out = run("chat Steve badword");
        assertTrue(out.contains("Executing command: bwe message last Steve said badword"), out);
        assertEquals("Steve said badword", savedConfig().getString("messages.last"));
        // An empty command only logs a warning that names the check.
        configure("checks.chat.command", "");
        assertTrue(run("chat Steve badword").contains("[WARNING] [BannedWordsEffective] No command specified for run action in chat check"));
    }

    @Test
    void checkingCanBeTurnedOff() throws Exception {
        // Turning off one check leaves the others running: the chat line passes but the sign is
        // still cancelled.
        configure("checks.chat.enabled", false);
        assertEquals("<Steve> badword\n", run("chat Steve badword"));
        // The replace drops the warning so only the cancel notice is compared.
        assertEquals("The sign was cancelled\n", run("sign Steve badword").replace(WARNED + "\n", ""));
        // The top-level enabled switch stops every check, signs included.
        configure("enabled", false);
        assertEquals("Sign placed: badword|||\n", run("sign Steve badword"));
    }

    @Test
    void invalidRegexMatchesAsPlainText() throws Exception {
        // A pattern that is not valid regex, here an unclosed bracket, is matched as literal text,
        // ignoring case.
        configure("banned-words.global", List.of("[abc"), "checks.chat.action", "CENSOR");
        // [ABC is four characters, so x[ABCy becomes x****y, and plain abc does not match.
        assertEquals("<Steve> x****y\n", run("chat Steve x[ABCy"));
        assertEquals("<Steve> abc\n", run("chat Steve abc"));
    }

    @Test
    void globalWordsApplyEverywhereAndACheckOwnOnlyThere() throws Exception {
        assertTrue(run("chat Steve spamword").contains(WARNED));
        // spamword is in the chat list only, so the sign passes, while the global badword cancels
        // the sign.
        assertEquals("Sign placed: spamword|||\n", run("sign Steve spamword"));
        assertTrue(run("sign Steve badword").contains("cancelled"));
    }
}
