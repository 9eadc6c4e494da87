// Stand-in for bStats (org.bstats.bukkit.Metrics): records the service id and sends nothing.
package org.bstats.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public class Metrics {
    private final int serviceId;

    /**
     * Sends nothing, unlike bStats, which starts submitting plugin data.
     */
    public Metrics(JavaPlugin plugin, int serviceId) {
        this.serviceId = serviceId;
        standin.StandInServer.get().print("[bStats] Metrics for plugin id " + serviceId + " (stand-in: nothing is sent)");
    }

    public int getServiceId() { return serviceId; }
}
