package epos.ui.util.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Paints a component into an image, also while it is hidden or not yet laid out.
 */
public class MockComponent {
	private final Component component;

	public MockComponent(Component component) {
		this.component = component;
	}

	public BufferedImage getBufferedImage() {
		Dimension size = component.getSize();
		// A component with no size yet, e.g. one never shown, is sized to its preferred size
		// first.
		if (size.width <= 0 || size.height <= 0) {
			size = component.getPreferredSize();
			component.setSize(size);
		}
		// Lays out the whole tree, since children of an unshown component have no bounds yet.
		layout(component);
		// At least 1x1 because BufferedImage rejects zero sizes.
		BufferedImage image = new BufferedImage(Math.max(1, size.width), Math.max(1, size.height), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		boolean visible = component.isVisible();
		// paint() of a hidden Swing component draws nothing
		component.setVisible(true);
		try {
			component.paint(g);
		} finally {
			// Visibility is restored and the graphics freed even if painting throws.
			component.setVisible(visible);
			g.dispose();
		}
		return image;
	}

	private static void layout(Component c) {
		// Parent before children, because the parent's layout sets the children's sizes.
		c.doLayout();
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				layout(child);
			}
		}
	}
}
