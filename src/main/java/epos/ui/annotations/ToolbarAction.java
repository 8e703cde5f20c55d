/*
 * Marks an action method for AnnotationUtils.getToolbarActions, which orders toolbar actions by
 * ascending index.
 */
package epos.ui.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value= {ElementType.METHOD})
public @interface ToolbarAction {

    int index() default 0;
}
