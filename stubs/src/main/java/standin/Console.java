// Stand-in for the Minecraft server's console: loads a plug-in jar as a server does and lets you act as the console and as players.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.BanList;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Reads console lines and fires the matching Bukkit events for made-up players, with no network,
 * no login events and no chat formatting.
 */
public class Console {
    private static final Map<String, String> USAGE = Map.of(
            "join", "join <name> [display name]", "op", "op <name>", "chat", "chat <name> <text>",
            "cmd", "cmd <name> /<command line>", "sign", "sign <name> <line>|<line>|<line>|<line>",
            "book", "book <name> <title>|<page>|<page>...", "anvil", "anvil <name> <new item name>");

    private final Server server;
    private final Map<String, InetSocketAddress> addresses = new ConcurrentHashMap<>();

    public Console(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar bukkit-server-1.0-console.jar <plug-in jar>");
            System.exit(2);
        }
        Server server = new Server(new File("."), System.out);
        server.getPluginManager().loadPlugin(new File(args[0]));
        server.print("Done. Lines: join, op, chat, cmd, sign, book, anvil, stop, or a console command.");
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        do {
            line = in.readLine();
        } while (console.handle(line == null ? "stop" : line));
        System.exit(0);
    }

    /** Acts on one console line, on the main thread but for chat; false once the server has stopped. */
    public boolean handle(String line) throws Exception {
        String[] words = line.trim().split(" ", 3);
        int needed = words[0].equals("join") || words[0].equals("op") ? 2 : 3;
        if (USAGE.containsKey(words[0]) && words.length < needed) {
            server.print("Usage: " + USAGE.get(words[0]));
        } else if (words[0].equals("stop")) {
            server.shutdown();
            return false;
        } else if (words[0].equals("chat")) {
            chat(words[1], words[2]);
        } else if (!words[0].isEmpty()) {
            server.getScheduler().runOnMain(() -> act(words, line.trim()));
        }
        return true;
    }

    private void chat(String name, String text) {
        Player player = online(name);
        if (player != null) {
            AsyncPlayerChatEvent event = call(new AsyncPlayerChatEvent(player, text));
            if (!event.isCancelled()) {
                // Prints the raw name and the event's message, ignoring the event's format and
                // recipients; a real server formats with the player's display name and sends the
                // result to each recipient.
                server.print("<" + name + "> " + event.getMessage());
            }
        }
    }

    private void act(String[] words, String line) {
        if (words[0].equals("join")) {
            join(words[1], words.length > 2 ? words[2] : words[1]);
            return;
        }
        if (words[0].equals("op")) {
            server.setOp(words[1]);
            server.print("Made " + words[1] + " a server operator");
            return;
        }
        if (!USAGE.containsKey(words[0])) {
            ServerCommandEvent event = call(new ServerCommandEvent(server.getConsoleSender(), line));
            if (!event.isCancelled()) {
                server.dispatchCommand(server.getConsoleSender(), line);
            }
            return;
        }
        Player player = online(words[1]);
        if (player == null) {
            return;
        }
        String[] parts = words[2].split("\\|", -1);
        switch (words[0]) {
            case "cmd": {
                String message = words[2].startsWith("/") ? words[2] : "/" + words[2];
                if (!call(new PlayerCommandPreprocessEvent(player, message)).isCancelled()) {
                    // Dispatches the original line, so a plug-in's change to the event's message
                    // is ignored, unlike a real server, which runs the event's final message.
                    server.dispatchCommand(player, message.substring(1));
                }
                break;
            }
            case "sign": {
                String[] lines = Arrays.copyOf(parts, 4);
                Arrays.setAll(lines, i -> lines[i] == null ? "" : lines[i]);
                boolean cancelled = call(new SignChangeEvent(player, lines)).isCancelled();
                server.print(cancelled ? "The sign was cancelled" : "Sign placed: " + String.join("|", lines));
                break;
            }
            case "book": {
                BookMeta meta = new BookMeta();
                meta.setTitle(parts[0]);
                meta.setPages(Arrays.asList(parts).subList(1, parts.length));
                PlayerEditBookEvent event = call(new PlayerEditBookEvent(player, meta));
                List<String> pages = event.getNewBookMeta().getPages();
                server.print(event.isCancelled() ? "The book edit was cancelled"
                        : "Book saved: " + event.getNewBookMeta().getTitle() + "|" + String.join("|", pages));
                break;
            }
            default: {
                ItemMeta meta = new ItemMeta();
                meta.setDisplayName(words[2]);
                ItemStack result = call(new PrepareAnvilEvent(new InventoryView(player), new ItemStack(meta))).getResult();
                server.print("Anvil result: " + (result == null ? "none" : result.getItemMeta().getDisplayName()));
            }
        }
    }

    /** A player joins, unless the name or the address (one loopback address a name) is banned. */
    private void join(String name, String displayName) {
        if (server.getPlayer(name) != null) {
            server.print(name + " is already online");
            return;
        }
        InetSocketAddress address = addresses.computeIfAbsent(name.toLowerCase(), key -> {
            byte[] ip = {127, 0, (byte) (addresses.size() / 250), (byte) (addresses.size() % 250 + 1)};
            try {
                return new InetSocketAddress(InetAddress.getByAddress(ip), 25565);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        for (String target : List.of(name, address.getAddress().getHostAddress())) {
            BanList bans = server.getBanList(target.equals(name) ? BanList.Type.NAME : BanList.Type.IP);
            if (bans.isBanned(target)) {
                server.print(name + " could not join: banned: " + bans.getReason(target));
                return;
            }
        }
        Player player = new Player(server, name, displayName, address);
        server.addPlayer(player);
        // Prints a fixed message before the event and fires no pre-login or login event; a real
        // server fires both first and broadcasts whatever join message the event ends with.
        server.print(name + " joined the game");
        call(new PlayerJoinEvent(player));
    }

    private Player online(String name) {
        Player player = server.getPlayer(name);
        if (player == null) {
            server.print(name + " is not online");
        }
        return player;
    }

    private <T extends Event> T call(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }
}
