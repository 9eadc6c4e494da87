// Stand-in for the Paper API (org.bukkit.plugin.PluginDescriptionFile): what plugin.yml says.
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

import io.papermc.paper.plugin.configuration.PluginMeta;

public class PluginDescriptionFile implements PluginMeta {
    private final Map<String, Object> yaml;

    /**
     * There are no checks here, so a missing key reads back as "null". Bukkit rejects a plugin.yml
     * that lacks name, version or main.
     */
    public PluginDescriptionFile(Map<String, Object> yaml) {
        this.yaml = yaml;
    }

    @Override
    public String getName() { return String.valueOf(yaml.get("name")); }

    @Override
    public String getVersion() { return String.valueOf(yaml.get("version")); }

    public String getMain() { return String.valueOf(yaml.get("main")); }

    public String getFullName() { return getName() + " v" + getVersion(); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object commands = yaml.get("commands");
        return commands instanceof Map ? (Map<String, Map<String, Object>>) commands : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissionsSection() {
        Object permissions = yaml.get("permissions");
        return permissions instanceof Map ? (Map<String, Map<String, Object>>) permissions : new LinkedHashMap<>();
    }
}
