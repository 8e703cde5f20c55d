package epos.algo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of an {@link Algorithm} as an input: a single entity or a list of entities.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Input {
    String name() default "";

    String description() default "";

    /**
     * With the default min of 1 an input must be given; set 0 to make it optional.
     */
    int min() default 1;

    /**
     * A single, non-list field is capped at 1 regardless.
     */
    int max() default Integer.MAX_VALUE;
}
