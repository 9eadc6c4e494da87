// Stand-in for the maker's vinject library (net.zenvanor.vinject.annotation.component.Component): a small working replacement written from the plugin's calls.
package net.zenvanor.vinject.annotation.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
public @interface Component {
}
