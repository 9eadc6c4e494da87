/*
 * Sets up the Falling Stars plugin on top of the VortexPlugin lifecycle. Before components load it
 * copies a bundled default star file and default event file into the data folder when their
 * folders are missing or empty. During load it opens the database and registers the custom
 * WorldGuard flags, and on enable it registers the GUI manager.
 */
package net.zenvanor.fallingstars;

import java.io.File;

import net.zenvanor.fallingstars.core.VortexPlugin;
import net.zenvanor.fallingstars.core.gui.GuiManager;
import net.zenvanor.fallingstars.hook.WorldGuardHook;
import net.zenvanor.vinject.annotation.component.Root;
import net.zenvanor.vinject.annotation.template.TemplateDependency;

import org.jetbrains.annotations.Nullable;

@Root(
        packageName = "net.zenvanor.fallingstars",
        templateDependencies = @TemplateDependency(groupId = "net.zenvanor", artifactId = "VortexCore", version = "3.0.0")
        , createInstance = false
)
public final class VortexFallingStars extends VortexPlugin {

    @Override
    protected void verifyLicense() throws IllegalStateException {
    }

    @Override
    public void onPreComponentLoad() {
        // Ensure default config exists
        File fallingStarsDir = new File(getDataFolder(), "Stars");
        // listFiles() returns null when the folder is absent or is not a directory, so a missing
        // folder and an empty one both get the default file. saveResource with false leaves any
        // existing default.yml untouched.
        if (!fallingStarsDir.exists() || fallingStarsDir.listFiles() == null || fallingStarsDir.listFiles().length == 0) {
            saveResource("Stars/default.yml", false);
        }

        // Ensure default event exists
        File eventsDir = new File(getDataFolder(), "Events");
        // Same rule as the Stars folder: the default event is only written when Events holds no
        // files at all.
        if (!eventsDir.exists() || eventsDir.listFiles() == null || eventsDir.listFiles().length == 0) {
            saveResource("Events/default.yml", false);
        }
    }

    @Override
    public void onPluginLoad() {
        // The database is opened before the WorldGuard flags are registered, and both happen in
        // the load phase, ahead of enable.
        initDatabase();
        WorldGuardHook.registerCustomFlags();
    }

    @Override
    protected void onPluginEnable() {
        GuiManager.register(this);
    }

    @Override
    protected void onPluginDisable() {

    }

    @Override
    protected @Nullable Integer getBstatsPluginId() {
        return 29104;
    }
}
