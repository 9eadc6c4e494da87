package net.zenvanor.fallingstars.core.command.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.zenvanor.vinject.annotation.component.Component;

/**
 * Marks a command handler component; its methods are bound to the plugin.yml command with this label.
 */
@Component
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Command {
    /**
     * The command label as declared in plugin.yml.
     */
    String value();
}
