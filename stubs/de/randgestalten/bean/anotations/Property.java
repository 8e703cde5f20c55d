// Stand-in for de.randgestalten.bean.anotations.Property: marks a bean field as an editable
// property. The editor shows value() as the label (the field name when empty) and description()
// as tooltip; builder() names a builder registered with PropertyComponentFactory.
// required/min/max are checked after every edit and failures go to the ValidationErrorHandler.
package de.randgestalten.bean.anotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {
	String value() default "";

	String description() default "";

	String builder() default "";

	boolean required() default false;

	double min() default Double.NEGATIVE_INFINITY;

	double max() default Double.POSITIVE_INFINITY;
}
