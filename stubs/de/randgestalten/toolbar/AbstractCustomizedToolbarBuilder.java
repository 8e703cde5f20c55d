// Stand-in for de.randgestalten.toolbar.AbstractCustomizedToolbarBuilder: collects the items
// and layout keys of a customizable toolbar. Layout keys are item names, " " (space), "\t"
// (flexible gap) and "-" (separator); a nested group fills its container instead and close()
// returns to the parent builder.
package de.randgestalten.toolbar;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public abstract class AbstractCustomizedToolbarBuilder<B extends AbstractCustomizedToolbarBuilder<B>> extends AbstractToolbarBuilder {
	protected ComponentFactory componentFactory = new DefaultComponentFactory();
	protected int orientation = SwingConstants.HORIZONTAL;
	protected List<String> layout = new ArrayList<String>();
	protected List<JComponent> components = new ArrayList<JComponent>();
	protected String toolbarName;

	private B parent;
	private JComponent container;

	public AbstractCustomizedToolbarBuilder(String toolbarName) {
		this.toolbarName = toolbarName;
	}

	protected AbstractCustomizedToolbarBuilder(B parent, JComponent container) {
		this.parent = parent;
		this.container = container;
		this.toolbarName = parent.toolbarName;
		this.orientation = parent.orientation;
		this.componentFactory = parent.componentFactory;
	}

	@SuppressWarnings("unchecked")
	private B self() {
		return (B) this;
	}

	public B withComponentFactory(ComponentFactory componentFactory) {
		this.componentFactory = componentFactory;
		return self();
	}

	protected abstract B createGroup(JComponent container);

	public B add(JComponent component) {
		addImpl(component);
		return self();
	}

	public B addFlexibleGap() {
		if (container != null) {
			container.add(Box.createGlue());
		} else {
			layout.add("\t");
		}
		return self();
	}

	public B addSeperator() {
		if (container != null) {
			container.add(new JSeparator(orientation == SwingConstants.HORIZONTAL ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL));
		} else {
			layout.add("-");
		}
		return self();
	}

	/**
	 * Ends a group and returns its parent builder; a top level builder returns itself.
	 */
	public B close() {
		return parent != null ? parent : self();
	}

	/**
	 * Adds to the group's container, or as an item of the bar under its name (a generated one
	 * when the component has none).
	 */
	protected void addImpl(JComponent component) {
		if (container != null) {
			container.add(component);
			return;
		}
		String name = component.getName();
		if (name == null || name.trim().length() == 0 || name.equals("-")) {
			name = toolbarName + ".item" + components.size();
			component.setName(name);
		}
		components.add(component);
		layout.add(name);
	}
}
