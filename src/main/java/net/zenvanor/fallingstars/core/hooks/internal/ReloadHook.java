package net.zenvanor.fallingstars.core.hooks.internal;

/**
 * A component whose state is refreshed by {@code VortexPlugin.runReloadHooks()}.
 * The class must also carry {@code @RegisterReloadHook}.
 */
public interface ReloadHook {

    void onReload();
}
