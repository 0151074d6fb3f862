/*
 * Censors and counts banned chat words for the plugin. CensorEngine reads a "censor-engine"
 * configuration section and then masks every case-insensitive match of each banned pattern in a
 * text. When the section is missing or disabled, each matched character becomes an asterisk. When
 * it is enabled, words at least min-length long keep a configured number of leading and trailing
 * characters and have the middle replaced with characters drawn at random from the censor-using
 * list. Invalid regular expressions fall back to literal matching.
 */
package me.bloodred.bannedwordseffective;

import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class CensorEngine {

    /**
     * Mirrors censor-engine.enabled; when false, censorText delegates to defaultCensor and the
     * other settings are not read.
     */
    private boolean enabled;
    private int minLength;
    private List<String> censorChars;
    private int ignoredStart;
    private int ignoredEnd;
    private Random random;

    /**
     * Creates the random source before loadConfig so that censor characters can be picked as soon
     * as configuration is loaded.
     */
    public CensorEngine(FileConfiguration config) {
        this.random = new Random();
        loadConfig(config);
    }

    /**
     * Can be called again to reload settings in place; each call overwrites the fields from the
     * given configuration.
     */
    public void loadConfig(FileConfiguration config) {
        ConfigurationSection censorSection = config.getConfigurationSection("censor-engine");

        if (censorSection == null) {
            // Default configuration if section doesn't exist
            this.enabled = false;
            return;
        }

        this.enabled = censorSection.getBoolean("enabled", false);
        this.minLength = censorSection.getInt("min-length", 3);

        // Load censor characters
        this.censorChars = censorSection.getStringList("censor-using");
        // Guarantees at least one censor character, so getRandomCensorChar has something to pick
        // from.
        if (this.censorChars.isEmpty()) {
            this.censorChars.add("*");
        }

        // Load ignored length settings
        ConfigurationSection ignoredSection = censorSection.getConfigurationSection("ignored-length");
        if (ignoredSection != null) {
            // Counts of characters left visible at the start and end of a censored word; both
            // default to 0, which censors the whole word.
            this.ignoredStart = ignoredSection.getInt("start", 0);
            this.ignoredEnd = ignoredSection.getInt("end", 0);
        } else {
            this.ignoredStart = 0;
            this.ignoredEnd = 0;
        }
    }

    /**
     * Applies each banned pattern in list order to the output of the previous one, so later
     * patterns see text that earlier ones already censored.
     */
    public String censorText(String text, List<String> bannedWords) {
        if (!enabled) {
            return defaultCensor(text, bannedWords);
        }

        String result = text;

        for (String pattern : bannedWords) {
            try {
                Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                Matcher matcher = compiledPattern.matcher(result);
                StringBuffer sb = new StringBuffer();

                while (matcher.find()) {
                    String match = matcher.group();
                    String censored = customCensor(match);
                    // quoteReplacement stops characters such as $ or \ in the censor list from
                    // being read as group references.
                    matcher.appendReplacement(sb, Matcher.quoteReplacement(censored));
                }
                matcher.appendTail(sb);
                result = sb.toString();

            } catch (Exception e) {
                // Fallback to matching the pattern as literal text
                try {
                    Pattern casePattern = Pattern.compile("(?i)" + Pattern.quote(pattern));
                    Matcher matcher = casePattern.matcher(result);
                    StringBuffer sb = new StringBuffer();

                    while (matcher.find()) {
                        String match = matcher.group();
                        String censored = customCensor(match);
                        matcher.appendReplacement(sb, Matcher.quoteReplacement(censored));
                    }
                    matcher.appendTail(sb);
                    result = sb.toString();

                } catch (Exception innerEx) {
                    result = result.replaceAll("(?i)" + Pattern.quote(pattern), Matcher.quoteReplacement(customCensor(pattern)));
                }
            }
        }

        return result;
    }

    /**
     * Works like censorText but replaces each matched character with an asterisk, keeping the
     * match length.
     */
    private String defaultCensor(String text, List<String> bannedWords) {
        String result = text;

        for (String pattern : bannedWords) {
            try {
                Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                Matcher matcher = compiledPattern.matcher(result);
                StringBuffer sb = new StringBuffer();

                while (matcher.find()) {
                    String match = matcher.group();
                    String censored = String.join("", Collections.nCopies(match.length(), "*"));
                    matcher.appendReplacement(sb, Matcher.quoteReplacement(censored));
                }
                matcher.appendTail(sb);
                result = sb.toString();

            } catch (Exception e) {
                try {
                    Pattern casePattern = Pattern.compile("(?i)" + Pattern.quote(pattern));
                    Matcher matcher = casePattern.matcher(result);
                    StringBuffer sb = new StringBuffer();

                    while (matcher.find()) {
                        String match = matcher.group();
                        String censored = String.join("", Collections.nCopies(match.length(), "*"));
                        matcher.appendReplacement(sb, Matcher.quoteReplacement(censored));
                    }
                    matcher.appendTail(sb);
                    result = sb.toString();

                } catch (Exception innerEx) {
                    String replacement = String.join("", Collections.nCopies(pattern.length(), "*"));
                    result = result.replaceAll("(?i)" + Pattern.quote(pattern), Matcher.quoteReplacement(replacement));
                }
            }
        }

        return result;
    }

    /**
     * Example: with min-length 3, start 1 and end 1, "badword" gives indices 1 to 6 replaced, such
     * as "b#*@*#d"; "ab" becomes "**" because it is shorter than min-length.
     */
    private String customCensor(String word) {
        if (word.length() < minLength) {
            return String.join("", Collections.nCopies(word.length(), "*"));
        }

        StringBuilder censored = new StringBuilder(word);
        int startIndex = Math.min(ignoredStart, word.length());
        int endIndex = Math.max(0, word.length() - ignoredEnd);

        // Ensure we have something to censor
        if (startIndex >= endIndex) {
            startIndex = 0;
            endIndex = word.length();
        }

        // Replace characters with random censor characters
        for (int i = startIndex; i < endIndex; i++) {
            censored.setCharAt(i, getRandomCensorChar());
        }

        return censored.toString();
    }

    private char getRandomCensorChar() {
        if (censorChars.isEmpty()) {
            return '*';
        }
        // Only the first character of each configured entry is used; multi-character entries
        // contribute just their first character.
        return censorChars.get(random.nextInt(censorChars.size())).charAt(0);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
