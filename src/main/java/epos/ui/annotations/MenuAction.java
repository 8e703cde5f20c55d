package epos.ui.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The value is the path to the menubar where this action shall be place. The path is a complete path
 * seperated by the '/' character.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value= {ElementType.METHOD})
public @interface MenuAction {
    // Required menu path, copied onto the action under the "Menu" key.
    String value();
}
