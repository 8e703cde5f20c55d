// Stand-in for de.randgestalten.bean.PropertyEditorBuilder: a form with one labelled editor per
// @Property field of a bean, bound to the bean, validation reported to the handler.
package de.randgestalten.bean;

import de.randgestalten.bean.validator.ValidationErrorHandler;

import javax.swing.JComponent;
import javax.swing.JPanel;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

public class PropertyEditorBuilder {
	private final PropertyComponentFactory factory;
	private DefaultFormBuilder panelBuilder;

	public PropertyEditorBuilder(ValidationErrorHandler handler) {
		this.factory = new PropertyComponentFactory(handler);
	}

	public JComponent createPropertyPanel(Object bean) {
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panelBuilder = new DefaultFormBuilder(new FormLayout("r:p, 3dlu, f:p:g", ""), panel);
		for (PropertyEntry<?> entry : PropertyEditorUtils.getProperties(bean)) {
			JComponent component = factory.createComponent(entry);
			if (component != null) {
				panelBuilder.append(entry.getLabel(), component);
			}
		}
		return panelBuilder.getPanel();
	}

	/**
	 * The form of the last createPropertyPanel call, to append further rows.
	 */
	public DefaultFormBuilder getPanelBuilder() {
		return panelBuilder;
	}
}
