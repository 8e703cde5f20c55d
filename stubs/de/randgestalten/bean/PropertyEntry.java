// Stand-in for de.randgestalten.bean.PropertyEntry: one @Property field of a bean.
package de.randgestalten.bean;

import de.randgestalten.bean.anotations.Property;

import java.lang.reflect.Field;

public class PropertyEntry<T> {
	private final Object bean;
	private final Field field;

	public PropertyEntry(Object bean, Field field) {
		this.bean = bean;
		this.field = field;
	}

	public Object getBean() {
		return bean;
	}

	public Field getField() {
		return field;
	}

	public Property getProperty() {
		return field.getAnnotation(Property.class);
	}

	public String getLabel() {
		String label = getProperty().value();
		return label.length() > 0 ? label : field.getName();
	}

	@SuppressWarnings("unchecked")
	public T getValue() {
		try {
			field.setAccessible(true);
			return (T) field.get(bean);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
