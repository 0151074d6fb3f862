/*
 * Checks the calls to outside services, answered by the local listener: a chat violation posts an
 * embed to the configured webhook, and at start the update checker asks for the version list and
 * logs a newer version. versions builds that list, and noVersions resets it after each test so
 * later starts see no update. Counts are taken before a restart because the listener keeps
 * requests from earlier tests.
 */
package me.bloodred.bannedwordseffective;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class OutsideTest extends PluginTest {
    /**
     * The request the update checker makes for the project's versions.
     */
    private static final String ASKED = "GET /v2/project/bannedwordseffective/version";

    /**
     * Takes values three at a time as number, type and publish date, each entry with one file URL;
     * a count that is not a multiple of three throws at the last partial triple.
     */
    private static String versions(String... numberTypeDate) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < numberTypeDate.length; i += 3) {
            list.put(new JSONObject().put("version_number", numberTypeDate[i]).put("version_type", numberTypeDate[i + 1])
                    .put("date_published", numberTypeDate[i + 2])
                    .put("files", new JSONArray().put(new JSONObject().put("url", "https://api.modrinth.com/file.jar"))));
        }
        return list.toString();
    }

    @AfterEach
    void noVersions() {
        LocalListener.versions = "[]";
    }

    @Test
    void chatViolationPostsItsEmbed() throws Exception {
        configure("discord-webhook.enabled", true, "discord-webhook.url", "https://discord.com/api/webhooks/99/secret",
                "discord-webhook.username", "Guard", "discord-webhook.embed.color", "purple");
        run("join Steve", "chat Steve a badword");
        assertEquals(1, LocalListener.await("POST /api/v9/webhooks/99/secret", 1));
        String post = LocalListener.REQUESTS.stream().filter(request -> request.contains("/webhooks/99/")).findFirst().get();
        // The JSON body starts at the first brace, after the method and path.
        JSONObject body = new JSONObject(post.substring(post.indexOf('{')));
        JSONObject embed = body.getJSONArray("embeds").getJSONObject(0);
        assertEquals("Guard", body.getString("username"));
        // The configured colour name purple still gives this fixed colour value.
        assertEquals(0x36393F, embed.getInt("color"));
        assertEquals("Security Alert", embed.getString("title"));
        StringBuilder fields = new StringBuilder();
        for (Object field : embed.getJSONArray("fields")) {
            fields.append(((JSONObject) field).getString("name")).append('=').append(((JSONObject) field).getString("value")).append(';');
        }
        // The word is wrapped in Discord spoiler bars, and with no action configured the action is
        // the cancel.
        assertEquals("Player=Steve;Check Type=Chat;Word=||badword||;Action Taken=CANCEL_EVENT;", fields.toString());
    }

    @Test
    void newerReleaseIsLoggedAndAnOperatorWhoJoinsIsTold() throws Exception {
        // 3.0.0 is an alpha, so with the shipped settings the newest release, 2.0.0, is reported
        // instead.
        LocalListener.versions = versions("3.0.0", "alpha", "2026-12-01T00:00:00Z", "2.0.0", "release", "2026-11-01T00:00:00Z",
                "1.0.0", "release", "2026-01-01T00:00:00Z");
        // The check runs at start, so a restart is needed for the new list to be asked for.
        restart();
        assertTrue(await("New version available: 2.0.0 (Current: 1.0.0)"), output());
        run("op Steve", "join Steve");
        // The operator's join brings an in-game notice with its own prefix.
        assertTrue(await("[to Steve] §8[§b§lBannedWordsEffective§8] §r§aAn update for BannedWordsEffective is available! §fv2.0.0"), output());
    }

    @Test
    void newerAlphaIsIgnoredWhileIgnoreAlphaIsOn() throws Exception {
        LocalListener.versions = versions("1.1.0-alpha", "alpha", "2026-12-01T00:00:00Z", "1.0.0", "release", "2026-01-01T00:00:00Z");
        long asked = LocalListener.count(ASKED);
        restart();
        // Waits for the new request, then half a second more for any log line, before asserting
        // none.
        LocalListener.await(ASKED, asked + 1);
        Thread.sleep(500);
        assertFalse(output().contains("New version available"), output());
        // With ignoreAlpha off the alpha counts as the newer version.
        configure("updateChecker.ignoreAlpha", false);
        restart();
        assertTrue(await("New version available: 1.1.0-alpha"), output());
    }

    @Test
    void disabledUpdateCheckerAsksNothing() throws Exception {
        configure("updateChecker.enabled", false);
        long asked = LocalListener.count(ASKED);
        restart();
        // No new request after a second shows the checker never asked.
        Thread.sleep(1000);
        assertEquals(asked, LocalListener.count(ASKED));
    }
}
