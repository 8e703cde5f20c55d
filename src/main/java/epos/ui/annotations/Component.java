package epos.ui.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention is required because AnnotationUtils reads this annotation by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.METHOD})
public @interface Component {

    /**
     * The name of the component according to the {@link javax.swing.JComponent#setName(String)} API
     *
     * @return Name of the component
     */
    String value() default "";

    /**
     * Name of the action that is used to (de-)select this component
     */
    String toggleAction() default "";

    // Stored under the DESCRIPTION client property by getComponents. Empty means no property is
    // set.
    String description() default "";

    /**
     * If <code>true</code> this component is an inner component.
     * This means that it is used in a bigger component in a certain context.
     */
    boolean innerComponent() default false;

    /**
     * Defines a separator to split the component in graphical blocks
     */
    String separator() default "";
}
