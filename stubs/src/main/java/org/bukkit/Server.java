// Stand-in for the Minecraft server: its players, operators, ban lists, plug-ins, scheduler and console.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.SimpleScheduler;

public class Server {
    private final File worldContainer;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager(this);
    private final SimpleScheduler scheduler = new SimpleScheduler(this);
    private final ConsoleCommandSender consoleSender = new ConsoleCommandSender(this);
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Set<String> operators = ConcurrentHashMap.newKeySet();
    private final Map<BanList.Type, BanList> banLists = new EnumMap<>(BanList.Type.class);

    public Server(File worldContainer, PrintStream out) {
        this.worldContainer = worldContainer;
        this.out = out;
        for (BanList.Type type : BanList.Type.values()) {
            banLists.put(type, new BanList(this));
        }
        Bukkit.setServer(this);
    }

    public String getName() {
        return "BukkitStandIn";
    }

    public String getVersion() {
        return "stand-in (MC: 1.21)";
    }

    public boolean getOnlineMode() {
        // Always offline mode here, unlike Bukkit, which reports the server's setting.
        return false;
    }

    public File getWorldContainer() {
        return worldContainer;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public SimpleScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return consoleSender;
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public Player getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    public void addPlayer(Player player) {
        players.put(player.getName().toLowerCase(), player);
    }

    public void removePlayer(Player player) {
        players.remove(player.getName().toLowerCase(), player);
    }

    public boolean isOp(String name) {
        return operators.contains(name.toLowerCase());
    }

    public void setOp(String name) {
        operators.add(name.toLowerCase());
    }

    public BanList getBanList(BanList.Type type) {
        return banLists.get(type);
    }

    /** Runs a command line as the sender: a plug-in's command goes to its onCommand. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().replaceFirst("^/", "").split(" +");
        String label = parts[0].toLowerCase();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            // Aliases are matched against the lowercased label exactly as written in plugin.yml,
            // so an alias with capitals never matches here; Bukkit matches aliases without regard
            // to case.
            String name = plugin.getDescription().getCommandName(label);
            if (name != null && plugin.isEnabled()) {
                if (!plugin.onCommand(sender, new Command(name), label, args)) {
                    // Sends the usage text as written; Bukkit first replaces <command> in it with
                    // the label.
                    sender.sendMessage(plugin.getDescription().getUsage(name));
                }
                return true;
            }
        }
        sender.sendMessage("Unknown command: " + label + ". Type \"/help\" for help.");
        return false;
    }

    public void print(String line) {
        synchronized (out) {
            out.println(line);
        }
    }

    /** Disables every plug-in, then stops the scheduler. */
    public void shutdown() {
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            pluginManager.disablePlugin(plugin);
        }
        scheduler.shutdown();
    }
}
