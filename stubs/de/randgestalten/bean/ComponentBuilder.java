// Stand-in for de.randgestalten.bean.ComponentBuilder: builds the editor component of one
// property.
package de.randgestalten.bean;

import javax.swing.JComponent;

public interface ComponentBuilder {
	JComponent createComponent(PropertyComponentFactory factory, PropertyEntry entry);
}
