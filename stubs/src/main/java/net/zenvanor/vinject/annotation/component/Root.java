// Stand-in for the maker's vinject library (net.zenvanor.vinject.annotation.component.Root): a small working replacement written from the plugin's calls.
package net.zenvanor.vinject.annotation.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.zenvanor.vinject.annotation.template.TemplateDependency;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Root {

    String packageName();

    TemplateDependency[] templateDependencies() default {};

    boolean createInstance() default true;
}
