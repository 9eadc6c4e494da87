package net.zenvanor.fallingstars.core.command.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Targets a completer either by parameter name or by position. An argIndex of -1 means no position
 * was given.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TabComplete {
    /**
     * The label of the main command this completer applies to.
     */
    String command() default "";

    /**
     * The name given with @Param("name") in the subcommand method to wire this for.
     */
    String param() default "";

    /**
     * The positional argument index to wire this for; -1 by default.
     */
    int argIndex() default -1;
}
