// Stand-in for Bukkit's ServicesManager (no registry here serves the API): the services that
// plug-ins offer each other, such as Vault's Economy.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Comparator;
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

    /** The provider of the highest priority for the service, or null when none is registered. */
    public <T> T load(Class<T> service) {
        return registrations.stream().filter(registration -> registration.service() == service)
                .max(Comparator.comparing(Registration::priority)).map(registration -> service.cast(registration.provider())).orElse(null);
    }
}
