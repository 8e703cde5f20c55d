// Stand-in for the plugin framework's extension annotation (org.java.plugin.extension.annotations.Extension):
// a class carrying it is registered by the application core's class scan as an extension of the
// point "PluginId@PointId", with id = simple class name and parameter "class" = class name.
package org.java.plugin.extension.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Extension {

    /** the extended point, "PluginId@PointId" */
    String value();

    Parameter[] parameter() default {};
}
