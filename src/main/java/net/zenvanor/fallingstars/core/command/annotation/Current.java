/*
 * Parameter annotation kept at run time, readable through reflection, that declares no elements.
 */
package net.zenvanor.fallingstars.core.command.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Current {
}
