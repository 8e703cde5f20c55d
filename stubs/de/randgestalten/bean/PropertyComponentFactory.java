// Stand-in for de.randgestalten.bean.PropertyComponentFactory: builds and binds the editor
// component of each property and validates the property after every change. Builders can be
// registered for a type (addBuilder) or under a name given in @Property(builder=...).
package de.randgestalten.bean;

import de.randgestalten.bean.anotations.Property;
import de.randgestalten.bean.validator.ValidationErrorHandler;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.jdesktop.beansbinding.AbstractBindingListener;
import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.Converter;

public class PropertyComponentFactory {
	private static final Map<Class<?>, ComponentBuilder> typeBuilders = new LinkedHashMap<Class<?>, ComponentBuilder>();
	private static final Map<String, ComponentBuilder> namedBuilders = new LinkedHashMap<String, ComponentBuilder>();

	private final ValidationErrorHandler handler;
	private final Map<PropertyEntry<?>, String> errors = new LinkedHashMap<PropertyEntry<?>, String>();

	public static void addBuilder(Class<?> type, ComponentBuilder builder) {
		typeBuilders.put(type, builder);
	}

	public static void addComponentBuilder(String name, ComponentBuilder builder) {
		namedBuilders.put(name, builder);
	}

	public PropertyComponentFactory(ValidationErrorHandler handler) {
		this.handler = handler;
	}

	public JComponent createComponent(PropertyEntry entry) {
		errors.put(entry, null);
		String name = entry.getProperty().builder();
		if (name.length() > 0 && namedBuilders.containsKey(name)) {
			return namedBuilders.get(name).createComponent(this, entry);
		}
		Class<?> type = entry.getField().getType();
		for (Map.Entry<Class<?>, ComponentBuilder> b : typeBuilders.entrySet()) {
			if (b.getKey().isAssignableFrom(type)) {
				return b.getValue().createComponent(this, entry);
			}
		}
		return createDefaultComponent(entry, type);
	}

	private JComponent createDefaultComponent(PropertyEntry entry, Class<?> type) {
		String field = entry.getField().getName();
		Object bean = entry.getBean();
		if (type == String.class) {
			JTextField text = new JTextField(20);
			postJComponent(text, entry);
			bind(Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, bean, BeanProperty.create(field), text, BeanProperty.create("text")), entry);
			return text;
		}
		if (type == boolean.class || type == Boolean.class) {
			JCheckBox box = new JCheckBox();
			box.setOpaque(false);
			postJComponent(box, entry);
			bind(Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, bean, BeanProperty.create(field), box, BeanProperty.create("selected")), entry);
			return box;
		}
		if (type.isPrimitive() && type != char.class || Number.class.isAssignableFrom(type)) {
			boolean decimal = type == double.class || type == float.class || type == Double.class || type == Float.class;
			Number start = (Number) entry.getValue();
			SpinnerNumberModel model = decimal
					? new SpinnerNumberModel(start == null ? 0d : start.doubleValue(), null, null, 0.1d)
					: new SpinnerNumberModel(start == null ? 0 : start.intValue(), null, null, 1);
			JSpinner spinner = new JSpinner(model);
			postJComponent(spinner, entry);
			Binding b = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, bean, BeanProperty.create(field), spinner, BeanProperty.create("value"));
			b.setConverter(new NumberConverter(type));
			bind(b, entry);
			return spinner;
		}
		if (type.isEnum()) {
			JComboBox box = new JComboBox(type.getEnumConstants());
			postJComponent(box, entry);
			bind(Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, bean, BeanProperty.create(field), box, BeanProperty.create("selectedItem")), entry);
			return box;
		}
		if (type == File.class) {
			final JTextField text = new JTextField(20);
			postJComponent(text, entry);
			Binding b = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, bean, BeanProperty.create(field), text, BeanProperty.create("text"));
			b.setConverter(new Converter<File, String>() {
				public String convertForward(File value) {
					return value.getAbsolutePath();
				}

				public File convertReverse(String value) {
					return value.length() == 0 ? null : new File(value);
				}
			});
			bind(b, entry);
			JButton browse = new JButton("Browse...");
			browse.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JFileChooser chooser = new JFileChooser(text.getText());
					if (chooser.showOpenDialog(text) == JFileChooser.APPROVE_OPTION) {
						text.setText(chooser.getSelectedFile().getAbsolutePath());
					}
				}
			});
			JPanel panel = new JPanel(new BorderLayout(2, 0));
			panel.setOpaque(false);
			panel.add(text, BorderLayout.CENTER);
			panel.add(browse, BorderLayout.EAST);
			return panel;
		}
		Object value = entry.getValue();
		JLabel label = new JLabel(value == null ? "" : value.toString());
		postJComponent(label, entry);
		return label;
	}

	/**
	 * Names the component after the property and shows its description as tooltip.
	 */
	public void postJComponent(JComponent component, PropertyEntry entry) {
		component.setName(entry.getField().getName());
		String description = entry.getProperty().description();
		if (description.length() > 0) component.setToolTipText(description);
	}

	/**
	 * Binds and validates the property whenever the binding writes a value or fails to.
	 */
	public void bind(Binding binding, final PropertyEntry entry) {
		binding.addBindingListener(new AbstractBindingListener() {
			public void synced(Binding binding) {
				validate(entry, null);
			}

			public void syncFailed(Binding binding, Binding.SyncFailure failure) {
				validate(entry, "Invalid value for " + entry.getLabel());
			}
		});
		binding.bind();
		validate(entry, null);
	}

	/**
	 * When the property's state changes, tells the handler the first message of the properties
	 * still invalid, null when all are valid.
	 */
	private void validate(PropertyEntry entry, String failure) {
		String error = failure != null ? failure : check(entry);
		String old = errors.put(entry, error);
		if (old == null ? error == null : old.equals(error)) return;
		String first = null;
		for (String e : errors.values()) {
			if (e != null) {
				first = e;
				break;
			}
		}
		handler.handleValidationError(entry, first);
	}

	private String check(PropertyEntry entry) {
		Property p = entry.getProperty();
		Object value = entry.getValue();
		if (p.required() && (value == null || value.toString().trim().length() == 0)) {
			return entry.getLabel() + " is required";
		}
		if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			if (d < p.min() || d > p.max()) {
				if (Double.isInfinite(p.max())) return entry.getLabel() + " must be at least " + format(p.min());
				if (Double.isInfinite(p.min())) return entry.getLabel() + " must be at most " + format(p.max());
				return entry.getLabel() + " must be between " + format(p.min()) + " and " + format(p.max());
			}
		}
		return null;
	}

	private static String format(double d) {
		return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
	}

	/**
	 * Spinner values are Integer or Double; the field may be any number type.
	 */
	private static class NumberConverter extends Converter<Number, Number> {
		private final Class<?> type;

		NumberConverter(Class<?> type) {
			this.type = type;
		}

		public Number convertForward(Number value) {
			return value;
		}

		public Number convertReverse(Number value) {
			if (type == int.class || type == Integer.class) return value.intValue();
			if (type == long.class || type == Long.class) return value.longValue();
			if (type == short.class || type == Short.class) return value.shortValue();
			if (type == byte.class || type == Byte.class) return value.byteValue();
			if (type == float.class || type == Float.class) return value.floatValue();
			return value.doubleValue();
		}
	}
}
