// Stand-in for de.randgestalten.toolbar.AbstractToolbarBuilder: the component factory the
// toolbar builders use for buttons and button groups.
package de.randgestalten.toolbar;

import java.awt.FlowLayout;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public abstract class AbstractToolbarBuilder {

	public interface ComponentFactory {
		AbstractButton createButton(Action action);

		JComponent createGroupContainer(int orientation);
	}

	public static class DefaultComponentFactory implements ComponentFactory {
		public AbstractButton createButton(Action action) {
			return new JButton(action);
		}

		/**
		 * A transparent panel laying out its children side by side (SwingConstants.HORIZONTAL)
		 * or one below the other.
		 */
		public JComponent createGroupContainer(int orientation) {
			JPanel panel = new JPanel();
			panel.setOpaque(false);
			if (orientation == SwingConstants.VERTICAL) {
				panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			} else {
				panel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
			}
			return panel;
		}
	}
}
