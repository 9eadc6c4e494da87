package net.zenvanor.fallingstars.core.vinject.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.zenvanor.vinject.annotation.component.Component;

/**
 * Marks a {@link net.zenvanor.fallingstars.core.hooks.internal.ReloadHook} component run by {@code VortexPlugin.runReloadHooks()}.
 */
@Component
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface RegisterReloadHook {
}
