// Stand-in for de.randgestalten.bean.PropertyEditorUtils: finds the @Property fields of a bean.
package de.randgestalten.bean;

import de.randgestalten.bean.anotations.Property;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class PropertyEditorUtils {
	public static boolean hasProperties(Object bean) {
		return bean != null && getProperties(bean).size() > 0;
	}

	/**
	 * The annotated fields, superclass fields first, each class in declaration order.
	 */
	public static List<PropertyEntry<?>> getProperties(Object bean) {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			classes.add(0, c);
		}
		List<PropertyEntry<?>> entries = new ArrayList<PropertyEntry<?>>();
		for (Class<?> c : classes) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(Property.class)) {
					entries.add(new PropertyEntry<Object>(bean, field));
				}
			}
		}
		return entries;
	}
}
