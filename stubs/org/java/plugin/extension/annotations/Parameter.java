// Stand-in for the plugin framework's extension parameter annotation
// (org.java.plugin.extension.annotations.Parameter).
package org.java.plugin.extension.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Parameter {

    String id();

    String value();
}
