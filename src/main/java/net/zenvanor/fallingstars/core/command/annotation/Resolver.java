/*
 * Type annotation kept at run time, itself annotated with @Component, that declares no elements.
 */
package net.zenvanor.fallingstars.core.command.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.zenvanor.vinject.annotation.component.Component;

@Component
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Resolver {
}
