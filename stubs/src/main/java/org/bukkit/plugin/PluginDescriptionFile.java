// Stand-in for Bukkit's PluginDescriptionFile (no registry here serves the API): what plugin.yml
// says of a plug-in.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.Yaml;

/**
 * Answers from the plugin.yml map without checks.
 */
public class PluginDescriptionFile {

    private final Map<String, Object> values;

    public PluginDescriptionFile(InputStream stream) {
        this.values = new Yaml().load(stream);
    }

    public String getName() {
        return String.valueOf(values.get("name"));
    }

    public String getVersion() {
        return String.valueOf(values.get("version"));
    }

    public String getMain() {
        return String.valueOf(values.get("main"));
    }

    /**
     * Ignores the authors list, which Bukkit also reads.
     */
    public List<String> getAuthors() {
        return values.get("author") != null ? List.of(String.valueOf(values.get("author"))) : List.of();
    }

    public Set<String> getCommands() {
        return values.get("commands") instanceof Map<?, ?> commands ? commands.keySet().stream().map(String::valueOf).collect(Collectors.toSet()) : Set.of();
    }
}
