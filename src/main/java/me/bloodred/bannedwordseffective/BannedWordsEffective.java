/*
 * Filters banned words out of chat, signs, books, anvil renames, commands and player names on a
 * Bukkit server, and lets admins edit the word lists, messages and Discord webhook settings in
 * game. Each listener checks the global `enabled` flag and its own check switch, merges the global
 * word list with its category list, and either finds a match or censors the text through the
 * censor engine. A hit is passed to `recordViolation`, which asks the infraction manager for an
 * action and counts the violation; the action then drives `punishPlayer` and a webhook alert.
 * `reloadConfiguration` must run before any listener fires, because the listeners read `config`,
 * `censorEngine` and the word map without null checks.
 */
package me.bloodred.bannedwordseffective;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import club.minnced.discord.webhook.WebhookClient;
import club.minnced.discord.webhook.send.WebhookEmbed;
import club.minnced.discord.webhook.send.WebhookEmbedBuilder;
import club.minnced.discord.webhook.send.WebhookMessageBuilder;
import me.bloodred.bannedwordseffective.util.ConfigUpdater;
import me.bloodred.bannedwordseffective.util.UpdateChecker;
import org.json.JSONArray;

import org.bstats.bukkit.Metrics;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class BannedWordsEffective extends JavaPlugin implements Listener {

    // Configuration
    private final Map<String, List<String>> bannedWordsMap = new HashMap<>();
    /**
     * Runtime master switch; the toggle command flips it without saving, so a reload resets it
     * from the config.
     */
    private boolean enabled;
    private boolean isFolia;
    /**
     * Cached from `getConfig()`; it must be refreshed after `reloadConfig()`, which `reloadPlugin`
     * does by calling `reloadConfiguration` next.
     */
    private FileConfiguration config;
    private CensorEngine censorEngine;
    private InfractionManager infractionManager;

    // Discord Webhook
    private WebhookClient webhookClient;
    /**
     * True only while `webhookClient` holds a client built from a non-empty URL with the webhook
     * enabled in config.
     */
    private boolean webhookEnabled;

    /**
     * Startup order matters: the default file is written and updated first, the infraction manager
     * exists before any violation can be recorded, and listeners register only after the config,
     * word lists and censor engine are loaded.
     */
    @Override
    public void onEnable() {
        // Writes the bundled config.yml only if no config file exists yet.
        saveDefaultConfig();
        new ConfigUpdater(this, "config.yml").update();

        // Starts bStats metrics reporting under the plugin's registered id.
        new Metrics(this, 22665);

        infractionManager = new InfractionManager(this);

        reloadConfiguration();

        checkFolia();

        Bukkit.getPluginManager().registerEvents(this, this);

        new UpdateChecker(this);
    }

    /**
     * Rebuilds all state derived from the config; called once at enable and again by the reload
     * command. The censor engine is created once and afterwards only reconfigured, so listeners
     * keep the same instance across reloads.
     */
    private void reloadConfiguration() {
        config = getConfig();
        loadBannedWords();
        if (censorEngine == null) {
            censorEngine = new CensorEngine(config);
        } else {
            censorEngine.loadConfig(config);
        }
        initializeWebhook();
        // Read last, so `enabled` turns true only after the lists, engine and webhook are ready.
        enabled = config.getBoolean("enabled", true);
    }

    /**
     * Synchronized with `getCombinedList` on the plugin instance, so the async chat thread never
     * reads the map while it is cleared and partly refilled. Bukkit's `getStringList` gives an
     * empty list for a missing key, so every category ends up with a list.
     */
    private synchronized void loadBannedWords() {
        bannedWordsMap.clear();
        for (String category : Arrays.asList("global", "chat", "sign", "book", "anvil", "command", "displayname")) {
            bannedWordsMap.put(category, config.getStringList("banned-words." + category));
        }
    }

    /**
     * Closes any existing client before building a new one, so repeated reloads or URL edits do
     * not leave old clients open. An enabled webhook with a null or empty URL falls through to the
     * disabled branch.
     */
    private void initializeWebhook() {
        if (config.getBoolean("discord-webhook.enabled", false)) {
            String url = config.getString("discord-webhook.url");
            if (url != null && !url.isEmpty()) {
                if (webhookClient != null) {
                    webhookClient.close();
                }
                webhookClient = WebhookClient.withUrl(url);
                webhookEnabled = true;
                return;
            }
        }
        if (webhookClient != null) {
            webhookClient.close();
            webhookClient = null;
        }
        webhookEnabled = false;
    }

    private boolean checkFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            isFolia = true;
            getLogger().info("Folia detected - Using regionized scheduling");
            return true;
        } catch (ClassNotFoundException e) {
            isFolia = false;
            getLogger().info("Using standard Bukkit scheduling");
            return false;
        }
    }

    // Event Handlers
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // Runs on the async chat thread, so everything it calls must tolerate being off the main
        // thread.
        if (!enabled || !config.getBoolean("checks.chat.enabled", true)) return;

        List<String> combined = getCombinedList("chat");
        String message = event.getMessage();
        String bannedWord = findBannedWord(message, combined);

        if (bannedWord != null) {
            handleChatViolation(event, bannedWord, combined);
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Checks the account name first and the display name only if the name is clean; the first
        // pattern that matches either one is reported.
        if (!enabled || !config.getBoolean("checks.displayname.enabled", true)) return;

        Player player = event.getPlayer();
        List<String> combined = getCombinedList("displayname");
        String username = player.getName();
        String displayName = player.getDisplayName();

        String bannedWord = findBannedWord(username, combined);
        if (bannedWord == null) {
            bannedWord = findBannedWord(displayName, combined);
        }

        if (bannedWord != null) {
            String punishment = recordViolation(player, "displayname", bannedWord);
            String message = getMessage("displayname-violation", "Invalid username/display name")
                    .replace("%word%", bannedWord);

            // RUN runs the configured console command; every other action, including CENSOR, goes
            // through `punishPlayer`, where any unmatched value falls to the default branch and
            // just messages the player.
            switch (punishment.toUpperCase()) {
                case "RUN":
                    executeCustomCommand(player, "displayname", bannedWord);
                    break;
                default:
                    punishPlayer(player, punishment, "displayname", bannedWord);
                    break;
            }
            sendWebhook("Display Name", player, bannedWord, punishment);
        }
    }

    /**
     * CENSOR keeps the message but rewrites it with matches masked; every other action cancels the
     * message before punishing. The webhook fires for both paths.
     */
    private void handleChatViolation(AsyncPlayerChatEvent event, String bannedWord, List<String> wordList) {
        Player player = event.getPlayer();
        String punishment = recordViolation(player, "chat", bannedWord);

        if ("CENSOR".equals(punishment)) {
            // The message is re-read from the event instead of using the copy checked earlier, so
            // edits made by other listeners in the meantime are kept.
            event.setMessage(censorEngine.censorText(event.getMessage(), wordList));
        } else {
            event.setCancelled(true);
            punishPlayer(player, punishment, "chat", bannedWord);
        }

        sendWebhook("Chat", player, bannedWord, punishment);
    }


    @EventHandler
    public void onSignChange(SignChangeEvent event) {
        if (!enabled || !config.getBoolean("checks.sign.enabled", true)) return;

        List<String> combined = getCombinedList("sign");
        boolean modified = false;

        // Every line is run through the censor engine, and a difference between input and output
        // is what counts as a hit, so the specific matched word is unknown and "Multiple" is
        // recorded.
        for (int i = 0; i < event.getLines().length; i++) {
            String original = event.getLine(i);
            String censored = censorEngine.censorText(original, combined);
            if (!original.equals(censored)) {
                event.setLine(i, censored);
                modified = true;
            }
        }

        if (modified) {
            String punishment = recordViolation(event.getPlayer(), "sign", "Multiple");
            // On CENSOR the masked lines stay on the sign; otherwise the change is cancelled and
            // the empty word fills `%word%` in the player's message.
            if (!"CENSOR".equals(punishment)) {
                event.setCancelled(true);
                punishPlayer(event.getPlayer(), punishment, "sign", "");
            }
            sendWebhook("Sign", event.getPlayer(), "Multiple", punishment);
        }
    }

    @EventHandler
    public void onPlayerEditBook(PlayerEditBookEvent event) {
        if (!enabled || !config.getBoolean("checks.book.enabled", true)) return;

        // Works like the sign check: the title and each page are censored, and any changed text
        // marks the edit as a violation.
        List<String> combined = getCombinedList("book");
        BookMeta meta = event.getNewBookMeta();
        boolean modified = false;

        // Handle title
        if (meta.hasTitle()) {
            String censored = censorEngine.censorText(meta.getTitle(), combined);
            if (!censored.equals(meta.getTitle())) {
                meta.setTitle(censored);
                modified = true;
            }
        }

        // Handle pages
        List<String> pages = new ArrayList<>(meta.getPages());
        for (int i = 0; i < pages.size(); i++) {
            String censored = censorEngine.censorText(pages.get(i), combined);
            if (!censored.equals(pages.get(i))) {
                pages.set(i, censored);
                modified = true;
            }
        }

        // The censored meta is written back before the action is chosen, so on CENSOR the book is
        // saved with masked text; any other action cancels the edit.
        if (modified) {
            meta.setPages(pages);
            event.setNewBookMeta(meta);
            String punishment = recordViolation(event.getPlayer(), "book", "Multiple");
            if (!"CENSOR".equals(punishment)) {
                event.setCancelled(true);
                punishPlayer(event.getPlayer(), punishment, "book", "");
            }
            sendWebhook("Book", event.getPlayer(), "Multiple", punishment);
        }
    }

    // The check's action, picked by the player's infraction count where it is INFRACTION; the violation is counted
    private String recordViolation(Player player, String checkType, String bannedWord) {
        String action = infractionManager.determineAction(player, checkType,
                config.getConfigurationSection("checks." + checkType));
        infractionManager.addInfraction(player, checkType, bannedWord, action);
        return action;
    }

    /**
     * Returns a fresh list, global patterns first, then the category's, so callers may keep it
     * while the map is replaced. Duplicates between the two lists are kept.
     */
    private synchronized List<String> getCombinedList(String category) {
        List<String> combined = new ArrayList<>(bannedWordsMap.get("global"));
        combined.addAll(bannedWordsMap.get(category));
        return combined;
    }

    /**
     * Returns the first pattern in list order that matches anywhere in the text, ignoring case, or
     * null for null or empty text. A valid regex is searched as a regex; one that fails to compile
     * is matched as a plain substring. For example, "b[a4]d" matches "That's B4D" and returns
     * "b[a4]d", while "f(o" does not compile and matches "F(oo" by lowercased `contains`.
     */
    private String findBannedWord(String text, List<String> wordList) {
        if (text == null || text.isEmpty()) return null;

        for (String pattern : wordList) {
            try {
                Pattern compiled = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                if (compiled.matcher(text).find()) {
                    return pattern;
                }
            } catch (PatternSyntaxException e) {
                if (text.toLowerCase().contains(pattern.toLowerCase())) {
                    return pattern;
                }
            }
        }
        return null;
    }

    private String censorMessage(String text, List<String> wordList) {
        for (String pattern : wordList) {
            try {
                Pattern compiled = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                text = compiled.matcher(text).replaceAll(match ->
                        String.join("", Collections.nCopies(match.group().length(), "*"))
                );
            } catch (PatternSyntaxException e) {
                text = text.replaceAll("(?i)" + Pattern.quote(pattern),
                        String.join("", Collections.nCopies(pattern.length(), "*")));
            }
        }
        return text;
    }

    /**
     * Builds the text from the "<check>-violation" message with `%word%` filled in, then applies
     * the action named by `punishment`, compared case-insensitively. Values outside the listed
     * cases only send the message to the player, prefixed.
     */
    private void punishPlayer(Player player, String punishment, String checkType, String bannedWord) {
        String messageKey = checkType + "-violation";
        String message = getMessage(messageKey, "Violation detected").replace("%word%", bannedWord);

        switch (punishment.toUpperCase()) {
            case "IP_BAN":
                banPlayer(player, true, message);
                break;
            case "ACCOUNT_BAN":
                banPlayer(player, false, message);
                break;
            case "KICK":
                player.kickPlayer(message);
                break;
            case "RUN":
                executeCustomCommand(player, checkType, bannedWord);
                break;
            default: // CANCEL_EVENT
                player.sendMessage(getPrefixedMessage(message));
                break;
        }
    }

    /**
     * Reads the command from the check's config section, fills `{player}` with the account name
     * and `{word}` with the matched pattern with its spaces removed, and runs it as the console.
     * An empty or missing template only logs a warning.
     */
    private void executeCustomCommand(Player player, String checkType, String bannedWord) {
        String commandTemplate = config.getString("checks." + checkType + ".command", "");
        if (commandTemplate.isEmpty()) {
            getLogger().warning("No command specified for run action in " + checkType + " check");
            return;
        }

        String finalCommand = commandTemplate
                .replace("{player}", player.getName())
                .replace("{word}", bannedWord.replace(" ", ""));

        // Dispatching is scheduled on the main server thread, because callers such as the chat
        // listener run asynchronously and Bukkit commands must run on the main thread.
        Bukkit.getScheduler().runTask(this, () -> {
            getLogger().info("Executing command: " + finalCommand);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCommand);
        });
    }

    /**
     * Adds the ban with a null expiry, which Bukkit treats as permanent, and a null source, then
     * kicks the player with the same reason. The IP variant bans the address the player is
     * connected from rather than the name.
     */
    private void banPlayer(Player player, boolean ipBan, String reason) {
        if (ipBan) {
            Bukkit.getBanList(BanList.Type.IP).addBan(
                    player.getAddress().getAddress().getHostAddress(),
                    reason,
                    null,
                    null
            );
        } else {
            Bukkit.getBanList(BanList.Type.NAME).addBan(
                    player.getName(),
                    reason,
                    null,
                    null
            );
        }
        player.kickPlayer(reason);
    }

    /**
     * Reads the embed settings from the config on every call, so edits made with the webhook
     * command take effect without rebuilding the client; only the URL and enabled switch need
     * `initializeWebhook`.
     */
    private void sendWebhook(String checkType, Player player, String word, String action) {
        if (!webhookEnabled || webhookClient == null) return;

        // Get configuration values
        String hexColor = config.getString("discord-webhook.embed.color", "#36393F").replace("#", "");
        int embedColor;
        try {
            embedColor = Integer.parseInt(hexColor, 16);
        } catch (NumberFormatException e) {
            embedColor = 0x36393F;
        }

        String embedTitle = config.getString("discord-webhook.embed.title", "Security Alert");
        String footerText = config.getString("discord-webhook.embed.footer-text", "BannedWordsEffective");
        String footerIconUrl = config.getString("discord-webhook.embed.footer-icon-url", "");
        boolean useTimestamp = config.getBoolean("discord-webhook.embed.timestamp", true);

        // Build embed
        WebhookEmbedBuilder embedBuilder = new WebhookEmbedBuilder()
                .setColor(embedColor)
                .setTitle(new WebhookEmbed.EmbedTitle(embedTitle, null))
                .setDescription("Banned word detected")
                .addField(new WebhookEmbed.EmbedField(false, "Player", player.getName()))
                .addField(new WebhookEmbed.EmbedField(false, "Check Type", checkType))
                .addField(new WebhookEmbed.EmbedField(false, "Word", "||" + word + "||"))
                .addField(new WebhookEmbed.EmbedField(false, "Action Taken", action))
                .setFooter(new WebhookEmbed.EmbedFooter(footerText, footerIconUrl));

        // Add timestamp if enabled
        if (useTimestamp) {
            embedBuilder.setTimestamp(Instant.now());
        }

        // Build message
        WebhookMessageBuilder messageBuilder = new WebhookMessageBuilder()
                .addEmbeds(embedBuilder.build());

        // Set webhook username and avatar if configured
        String username = config.getString("discord-webhook.username", "");
        String avatarUrl = config.getString("discord-webhook.avatar-url", "");

        // Empty strings mean the webhook's own name and avatar are left unchanged.
        if (!username.isEmpty()) {
            messageBuilder.setUsername(username);
        }
        if (!avatarUrl.isEmpty()) {
            messageBuilder.setAvatarUrl(avatarUrl);
        }

        // Send the webhook
        webhookClient.send(messageBuilder.build());
    }

    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        // Checks only the display name of the result item; a result with no meta is not checked.
        if (!enabled || !config.getBoolean("checks.anvil.enabled", true)) return;

        List<String> combined = getCombinedList("anvil");
        if (event.getResult() != null && event.getResult().hasItemMeta()) {
            String itemName = event.getResult().getItemMeta().getDisplayName();
            String bannedWord = findBannedWord(itemName, combined);

            if (bannedWord != null) {
                // Clearing the result leaves the output slot empty, so the renamed item cannot be
                // taken. The alert reports a fixed "Blocked item rename" label, not the action
                // returned by `recordViolation`.
                event.setResult(null);
                Player player = (Player) event.getView().getPlayer();
                String punishment = recordViolation(player, "anvil", bannedWord);
                punishPlayer(player, punishment, "anvil", bannedWord);
                sendWebhook("Anvil", player, bannedWord, "Blocked item rename");
            }
        }
    }

    /**
     * LOWEST priority makes this handler run before other plugins' handlers, so a blocked command
     * is cancelled before they see it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (!enabled || !config.getBoolean("checks.command.enabled", true)) return;

        String message = event.getMessage().toLowerCase();
        // The plugin's own commands are exempt so admins can add or remove banned words without
        // tripping the filter. The trailing space in each prefix means a bare "/bwe" is still
        // checked.
        if (message.startsWith("/bwe ") || message.startsWith("/bannedwordseffective ")) {
            return;
        }

        List<String> combined = getCombinedList("command");
        // The original-case message is matched, which is fine because patterns are compiled
        // case-insensitive; the lowercased copy is only for the prefix test.
        String bannedWord = findBannedWord(event.getMessage(), combined);

        if (bannedWord != null) {
            event.setCancelled(true);
            String punishment = recordViolation(event.getPlayer(), "command", bannedWord);
            punishPlayer(event.getPlayer(), punishment, "command", bannedWord);
            sendWebhook("Command", event.getPlayer(), bannedWord, "Blocked command");
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onServerCommand(ServerCommandEvent event) {
        // Console and command-block commands arrive without a leading slash, hence the different
        // prefixes. A match is cancelled for any sender, but only players are punished, and no
        // webhook is sent.
        if (!enabled || !config.getBoolean("checks.command.enabled", true)) return;

        String command = event.getCommand().toLowerCase();

        if (command.startsWith("bwe ") || command.startsWith("bannedwordseffective ")) {
            return;
        }

        List<String> combined = getCombinedList("command");
        String bannedWord = findBannedWord(event.getCommand(), combined);

        if (bannedWord != null) {
            event.setCancelled(true);
            if (event.getSender() instanceof Player) {
                String punishment = recordViolation((Player)event.getSender(), "command", bannedWord);
                punishPlayer((Player)event.getSender(), punishment, "command", bannedWord);
            }
        }
    }

    // Command Handling
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Every branch returns true, so Bukkit never prints the usage line from plugin.yml;
        // unknown or missing subcommands show the help list instead.
        if (args.length == 0) return sendHelp(sender);

        switch (args[0].toLowerCase()) {
            case "reload": return reloadPlugin(sender);
            case "add": return addWord(sender, args);
            case "remove": return removeWord(sender, args);
            case "toggle": return togglePlugin(sender);
            case "message": return editMessage(sender, args);
            case "webhook": return editWebhook(sender, args);
            default: return sendHelp(sender);
        }
    }

    /**
     * Re-reads the file from disk first, then rebuilds the cached config, word lists, engine and
     * webhook from it.
     */
    private boolean reloadPlugin(CommandSender sender) {
        if (!sender.hasPermission("bwe.admin")) {
            sender.sendMessage(getPrefixedMessage(getMessage("no-permission", "No permission!")));
            return true;
        }

        reloadConfig();
        reloadConfiguration();
        sender.sendMessage(getPrefixedMessage(getMessage("config-reloaded", "Configuration reloaded!")));
        return true;
    }

    /**
     * Only the first argument after the category is taken as the word, so a phrase with spaces
     * cannot be added here. The list is copied, changed, saved to disk, then swapped into the map,
     * so readers holding the old list are unaffected. Matching is exact and case-sensitive, so
     * "Bad" and "bad" are both stored.
     */
    private boolean addWord(CommandSender sender, String[] args) {
        if (!sender.hasPermission("bwe.admin")) {
            sender.sendMessage(getPrefixedMessage(getMessage("no-permission", "No permission!")));
            return true;
        }

        if (args.length < 3) {
            sender.sendMessage(getPrefixedMessage("Usage: /bwe add <category> <word>"));
            return true;
        }

        String category = args[1].toLowerCase();
        String word = args[2];

        // Only the seven categories loaded by `loadBannedWords` exist as keys, which limits
        // additions to known categories.
        if (!bannedWordsMap.containsKey(category)) {
            sender.sendMessage(getPrefixedMessage("Invalid category! Valid categories: global, chat, sign, book, anvil, command, displayname"));
            return true;
        }

        List<String> words = new ArrayList<>(bannedWordsMap.get(category));
        if (!words.contains(word)) {
            words.add(word);
            config.set("banned-words." + category, words);
            saveConfig();
            bannedWordsMap.put(category, words);
            sender.sendMessage(getPrefixedMessage("Added '" + word + "' to " + category + " list"));
        } else {
            sender.sendMessage(getPrefixedMessage("Word already exists in " + category + " list"));
        }
        return true;
    }

    private boolean removeWord(CommandSender sender, String[] args) {
        if (!sender.hasPermission("bwe.admin")) {
            sender.sendMessage(getPrefixedMessage(getMessage("no-permission", "No permission!")));
            return true;
        }

        if (args.length < 3) {
            sender.sendMessage(getPrefixedMessage("Usage: /bwe remove <category> <word>"));
            return true;
        }

        String category = args[1].toLowerCase();
        String word = args[2];

        if (!bannedWordsMap.containsKey(category)) {
            sender.sendMessage(getPrefixedMessage("Invalid category!"));
            return true;
        }

        List<String> words = new ArrayList<>(bannedWordsMap.get(category));
        // `List.remove(Object)` removes only the first exact, case-sensitive match and returns
        // false when none is found, so nothing is saved in that case.
        if (words.remove(word)) {
            config.set("banned-words." + category, words);
            saveConfig();
            bannedWordsMap.put(category, words);
            sender.sendMessage(getPrefixedMessage("Removed '" + word + "' from " + category + " list"));
        } else {
            sender.sendMessage(getPrefixedMessage("Word not found in " + category + " list"));
        }
        return true;
    }

    private boolean togglePlugin(CommandSender sender) {
        if (!sender.hasPermission("bwe.admin")) {
            sender.sendMessage(getPrefixedMessage(getMessage("no-permission", "No permission!")));
            return true;
        }

        // Not saved to the config, so a reload or restart restores the configured value.
        enabled = !enabled;
        String messageKey = enabled ? "plugin-enabled" : "plugin-disabled";
        sender.sendMessage(getPrefixedMessage(getMessage(messageKey,
                "Plugin " + (enabled ? "enabled" : "disabled"))));
        return true;
    }

    /**
     * Everything after the key is joined with single spaces and trimmed, so "/bwe message prefix
     * &c[X]  here" stores "&c[X] here". The key is not checked against known messages, and the new
     * value is read on next use without a reload.
     */
    private boolean editMessage(CommandSender sender, String[] args) {
        if (!sender.hasPermission("bwe.admin")) {
            sender.sendMessage(getPrefixedMessage(getMessage("no-permission", "No permission!")));
            return true;
        }

        if (args.length < 3) {
            sender.sendMessage(getPrefixedMessage("Usage: /bwe message <key> <value>"));
            sender.sendMessage(getPrefixedMessage("Available keys: prefix, chat-violation, sign-violation, etc."));
            return true;
        }

        String key = args[1];
        StringBuilder value = new StringBuilder();
        for (int i = 2; i < args.length; i++) {
            value.append(args[i]).append(" ");
        }

        config.set("messages." + key, value.toString().trim());
        saveConfig();
        sender.sendMessage(getPrefixedMessage("Message " + key + " updated!"));
        return true;
    }

    /**
     * Values are joined the same way as messages; "true" or "false" in any case is stored as a
     * boolean so `getBoolean` reads it, and everything else is stored as a string. For example,
     * "/bwe webhook enabled TRUE" stores true and rebuilds the client.
     */
    private boolean editWebhook(CommandSender sender, String[] args) {
        if (!sender.hasPermission("bwe.admin")) {
            sender.sendMessage(getPrefixedMessage(getMessage("no-permission", "No permission!")));
            return true;
        }

        if (args.length < 3) {
            sender.sendMessage(getPrefixedMessage("Usage: /bwe webhook <setting> <value>"));
            sender.sendMessage(getPrefixedMessage("Available settings: url, username, avatar-url, embed.title, etc."));
            return true;
        }

        String setting = args[1];
        StringBuilder value = new StringBuilder();
        for (int i = 2; i < args.length; i++) {
            value.append(args[i]).append(" ");
        }

        String text = value.toString().trim();
        boolean isBoolean = text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false");
        config.set("discord-webhook." + setting, isBoolean ? Boolean.valueOf(text) : text);
        saveConfig();

        // Only the URL and enabled switch are cached in the client; all other settings are read
        // per message in `sendWebhook`.
        if (setting.equals("url") || setting.equals("enabled")) {
            initializeWebhook();
        }

        sender.sendMessage(getPrefixedMessage("Webhook setting " + setting + " updated!"));
        return true;
    }

    /**
     * Sent to any sender without a permission check, because it only lists subcommands.
     */
    private boolean sendHelp(CommandSender sender) {
        sender.sendMessage(getPrefixedMessage("Commands:"));
        sender.sendMessage(ChatColor.GOLD + "/bwe reload " + ChatColor.WHITE + "- Reload config");
        sender.sendMessage(ChatColor.GOLD + "/bwe add <category> <word> " + ChatColor.WHITE + "- Add banned word");
        sender.sendMessage(ChatColor.GOLD + "/bwe remove <category> <word> " + ChatColor.WHITE + "- Remove banned word");
        sender.sendMessage(ChatColor.GOLD + "/bwe toggle " + ChatColor.WHITE + "- Toggle plugin");
        sender.sendMessage(ChatColor.GOLD + "/bwe message <key> <value> " + ChatColor.WHITE + "- Edit message");
        sender.sendMessage(ChatColor.GOLD + "/bwe webhook <setting> <value> " + ChatColor.WHITE + "- Edit webhook settings");
        return true;
    }

    /**
     * '&' colour codes are translated, so the default renders as a dark-grey bracketed red "BWE"
     * followed by grey text.
     */
    private String getPrefix() {
        return ChatColor.translateAlternateColorCodes('&',
                config.getString("messages.prefix", "&8[&cBWE&8] &7"));
    }

    /**
     * Translates '&' codes in the message too, so messages read from config or typed into commands
     * render in colour.
     */
    private String getPrefixedMessage(String message) {
        return getPrefix() + ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * The fallback is used only when the key is absent from the "messages" section; either way '&'
     * codes are translated.
     */
    private String getMessage(String key, String def) {
        return ChatColor.translateAlternateColorCodes('&',
                config.getString("messages." + key, def));
    }

    private void checkForUpdates() {
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                HttpClient client = HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(10))
                        .build();

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create("https://api.modrinth.com/v2/project/bannedwordseffective/version"))
                        .GET()
                        .build();

                HttpResponse<String> response = client.send(request,
                        HttpResponse.BodyHandlers.ofString());

                if (response.statusCode() == 200) {
                    JSONArray versions = new JSONArray(response.body());
                    if (versions.length() > 0) {
                        String latest = versions.getJSONObject(0).getString("version_number");
                        if (!latest.equals(getDescription().getVersion())) {
                            getLogger().info("Update available: v" + latest);
                        }
                    }
                }
            } catch (Exception e) {
                getLogger().warning("Update check failed: " + e.getMessage());
            }
        });
    }

    /**
     * Closes the webhook client so its resources are released when the plugin stops.
     */
    @Override
    public void onDisable() {
        if (webhookClient != null) {
            webhookClient.close();
        }
    }
}
