// Stand-in for the maker's vinject library (net.zenvanor.vinject.annotation.template.TemplateDependency): a small working replacement written from the plugin's calls.
package net.zenvanor.vinject.annotation.template;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface TemplateDependency {

    String groupId();

    String artifactId();

    String version();
}
