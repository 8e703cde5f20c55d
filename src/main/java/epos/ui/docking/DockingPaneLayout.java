/*
 * Stacks a container's children top to bottom, each at its preferred height and the full width
 * inside the insets. The add, remove and invalidate hooks do nothing, because each call reads the
 * current children.
 */
package epos.ui.docking;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

public class DockingPaneLayout implements LayoutManager2 {

public void addLayoutComponent(Component comp, Object constraints) {

}

public void addLayoutComponent(String name, Component comp) {

}

public void removeLayoutComponent(Component comp) {

}

public void invalidateLayout(Container target) {

}

public float getLayoutAlignmentX(Container target) {
	return 0;
}

public float getLayoutAlignmentY(Container target) {
	return 0;
}

public void layoutContainer(Container parent) {
	Insets insets = parent.getInsets();
	// With preferred heights 30 and 50 and a top inset of 5, the children get y 5 and 35, with no
	// gaps or clipping.
	int y = insets.top;
	for (Component c : parent.getComponents()) {
		c.setBounds(insets.left,
				y,
				parent.getWidth()-insets.right-insets.left,
				c.getPreferredSize().height);
		y += c.getPreferredSize().height;
	}
}

public Dimension minimumLayoutSize(Container parent) {
	return new Dimension(0,0);
}

public Dimension preferredLayoutSize(Container parent) {
	Insets insets = parent.getInsets();
	// Height sums the preferred heights plus the vertical insets. Width is the widest child plus
	// the side insets.
	int y = insets.top+insets.bottom;
	int maxW = 0;
	for (Component c : parent.getComponents()) {
		y+=c.getPreferredSize().height;
		if (c.getPreferredSize().width > maxW) {
			maxW = c.getPreferredSize().width;
		}
	}
	maxW += insets.left+insets.right;
	return new Dimension(maxW,y);
}

public Dimension maximumLayoutSize(Container target) {
	return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
}

}
