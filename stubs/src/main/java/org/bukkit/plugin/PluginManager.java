// Stand-in for the Bukkit API: loads, enables and disables plug-ins, and hands events to their listeners.
package org.bukkit.plugin;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {
    }

    private final Server server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Loads a plug-in from a jar or a folder of classes through its plugin.yml, and enables it. */
    public JavaPlugin loadPlugin(File file) throws Exception {
        JavaPlugin plugin = JavaPlugin.load(server, file);
        plugins.add(plugin);
        // Enables straight after loading; Bukkit's loadPlugin only loads, leaving enabling to a
        // separate enablePlugin call.
        enablePlugin(plugin);
        return plugin;
    }

    public List<JavaPlugin> getPlugins() {
        return new ArrayList<>(plugins);
    }

    public void enablePlugin(JavaPlugin plugin) {
        server.print("[" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            report("Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            server.print("[" + plugin.getName() + "] Disabling " + plugin.getName());
            try {
                plugin.setEnabled(false);
            } catch (Throwable t) {
                report("Error occurred while disabling " + plugin.getName(), t);
            }
        }
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Sees only public methods and registers them even for a disabled plug-in; Bukkit also
        // registers non-public @EventHandler methods and refuses registration for a disabled
        // plug-in.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method, info));
            }
        }
    }

    /** Hands the event to each handler of its type, lowest priority first. */
    public void callEvent(Event event) {
        // Has no check of the calling thread; Bukkit throws when an asynchronous event is called
        // on the main thread or a synchronous one off it.
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                matching.add(handler);
            }
        }
        matching.sort(Comparator.comparing(handler -> handler.info().priority()));
        for (Handler handler : matching) {
            if (handler.info().ignoreCancelled() && event instanceof Cancellable && event.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                report("Could not pass event " + event.getClass().getSimpleName() + " to "
                        + handler.plugin().getDescription().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                report("Could not pass event " + event.getClass().getSimpleName(), e);
            }
        }
    }

    private void report(String message, Throwable error) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        server.print("[SEVERE] " + message + "\n" + trace);
    }
}
