// Stand-in for Bukkit's ServicesManager (no registry here serves the API): the services that
// plug-ins offer each other, such as Vault's Economy.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;

public class ServicesManager {

    private record Registration(Class<?> service, Object provider, Plugin plugin, ServicePriority priority) {
    }

    private final List<Registration> registrations = new ArrayList<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        registrations.add(new Registration(service, provider, plugin, priority));
    }

    public void unregisterAll(Plugin plugin) {
        registrations.removeIf(registration -> registration.plugin() == plugin);
    }

    /** The first provider registered for the service, or null when none is. */
    public <T> T load(Class<T> service) {
        return registrations.stream().filter(registration -> registration.service() == service)
                .findFirst().map(registration -> service.cast(registration.provider())).orElse(null);
    }
}
