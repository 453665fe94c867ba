// Stand-in for Bukkit's PluginManager (no registry here serves the API): loads plug-ins from
// their plugin.yml, enables and disables them, and hands events to their listeners.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method) {
    }

    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Set<String> enabled = new HashSet<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final File pluginFolder;

    public PluginManager(File pluginFolder) {
        this.pluginFolder = pluginFolder;
    }

    /** Reads plugin.yml through the class loader and makes the main class it names. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (InputStream stream = loader.getResourceAsStream("plugin.yml")) {
            if (stream == null) throw new IOException("No plugin.yml found");
            description = new PluginDescriptionFile(stream);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(description, new File(pluginFolder, description.getName()));
        plugins.add(plugin);
        return plugin;
    }

    /** Counts a plug-in of that name as enabled; the stand-ins of other plug-ins use it. */
    public void markEnabled(String name) {
        enabled.add(name);
    }

    public void enablePlugin(JavaPlugin plugin) {
        Bukkit.getServer().getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        enabled.add(plugin.getName());
        try {
            plugin.onEnable();
        } catch (Throwable throwable) {
            Bukkit.getServer().getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), throwable);
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable, cancels the plug-in's tasks and forgets its listeners. */
    public void disablePlugin(JavaPlugin plugin) {
        if (!enabled.remove(plugin.getName())) return;
        Bukkit.getServer().getLogger().info("Disabling " + plugin.getName());
        try {
            plugin.onDisable();
        } catch (Throwable throwable) {
            Bukkit.getServer().getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), throwable);
        }
        Bukkit.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    public void disablePlugins() {
        for (int index = plugins.size() - 1; index >= 0; index--) disablePlugin(plugins.get(index));
    }

    public boolean isPluginEnabled(String name) {
        return enabled.contains(name);
    }

    /** The command of that name of an enabled plug-in, or null. */
    public PluginCommand getPluginCommand(String name) {
        for (JavaPlugin plugin : plugins) {
            if (enabled.contains(plugin.getName()) && plugin.getCommand(name) != null) return plugin.getCommand(name);
        }
        return null;
    }

    /** Finds the listener's @EventHandler methods, each taking one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    /** Hands the event to every handler that takes its type, in the order they were registered. */
    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException exception) {
                Logger.getLogger(handler.plugin().getName()).log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }
}
