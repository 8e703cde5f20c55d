/*
 * Stacks dock containers vertically and animates swapping two of them. Only DockingContainer
 * children are accepted. Every add and remove path ends in addContainer or removeContainer, which
 * register or drop this pane as the container's change listener and relayout. Change events can
 * collapse the tallest dock when the docks overflow, remove a closed dock, or trigger relayout.
 * switchDocks reorders the children and hands painting to an ImageMover, which draws sliding
 * snapshots until its animator ends and clears the field.
 */
package epos.ui.docking;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.application.Application;
import org.jdesktop.swingx.graphics.GraphicsUtilities;

public class DockingPane extends JComponent implements DockingContainerChangeListener {

/**The ImageMover. This will be painted above all other docks
 * during the switch animation.
 *
 */
private ImageMover imageMover;

/**
 * Installs the stacking layout, then injects resources through the running Application instance.
 */
public DockingPane() {
	setLayout(new DockingPaneLayout());
	Application.getInstance().getContext().getResourceMap(getClass()).injectComponents(this);
}

@Override
public Dimension getPreferredSize() {
	// Width is capped at 150 pixels, so a layout width of 220 gives 150 while 120 stays 120.
	Dimension d = getLayout().preferredLayoutSize(this);
	return new Dimension(Math.min(d.width, 150), d.height);
}

@Override
protected void paintComponent(Graphics g) {
	// Clipping off the bottom inset keeps the background fill and content out of the bottom
	// border.
	g.clipRect(0, 0, getWidth(), getHeight()-getInsets().bottom);
	if (isOpaque()) {
		Color old = g.getColor();
		g.setColor(getBackground());
		g.fillRect(0,0,getWidth(),getHeight());
		g.setColor(old);
	}
	super.paintComponent(g);
}

@Override
public void paint(Graphics g) {
	// While a swap animation runs, the mover paints snapshots instead of the live children.
	if (imageMover == null) {
		super.paint(g);
	} else {
		imageMover.paint(g);
	}


}

public void switchDocks(int i, int j) {
	// The mover is built before the reorder so its snapshots capture the docks at their old
	// bounds. Removing and re-adding then revalidates the pane.
	Component i_comp = getComponent(i);
	imageMover = new ImageMover(i, j);
	remove(i);
	add(i_comp, j);
}

public void addContainer(DockingContainer container) {
	// A container that is already a child (reached from addImpl) only needs wiring. Any other
	// container goes through add, which calls addImpl and returns here in this branch.
	if (container.getParent() != null && container.getParent() == this) {
		container.addDockingEventListener(this);
		container.setParent(this);
		revalidate();
		repaint();
	} else {
		add(container);
	}
}

public void removeContainer(DockingContainer container) {
	// When the container is still a child, remove() detaches it and calls back here, now taking
	// the else branch that unregisters the listener.
	if (container.getParent() == this) {
		remove(container);
	} else {
		container.removeDockingEventListener(this);
		container.setParent(null);
		revalidate();
		repaint();
	}
}

@Override
protected void addImpl(Component comp, Object constraints, int index) {
	// Keeps every child a DockingContainer, which the unchecked cast in getHeightofAllComponents
	// relies on.
	if (!(comp instanceof DockingContainer)) {
		throw new IllegalArgumentException("You can only add DockingContainer instances to the DockingPane");
	}
	super.addImpl(comp, constraints, index);
	addContainer((DockingContainer)comp);
}

@Override
public void remove(Component comp) {
	super.remove(comp);
	if (comp instanceof DockingContainer) {
		removeContainer((DockingContainer)comp);
	}
}

@Override
public void remove(int index) {
	// The component is fetched first because the index no longer points to it after removal.
	Component c = getComponent(index);
	super.remove(index);
	if (c instanceof DockingContainer) {
		removeContainer((DockingContainer)c);
	}
}

@Override
public void removeAll() {
	// The children are copied before removal so each one can still be unregistered afterwards.
	Component[] comps = getComponents();
	super.removeAll();
	for (Component c : comps) {
		if (c instanceof DockingContainer) {
			removeContainer((DockingContainer)c);
		}
	}
}

public Component[] getComponentsToCollapse(Component[] comps) {
	ArrayList<Component> compList = new ArrayList<Component>();
	// If the visible heights overflow the pane, only the tallest dock is returned. For example,
	// heights 200, 400 and 300 in a 700 pixel pane sum to 900, so the 400 dock is chosen. An empty
	// input sums to 0 and never reaches getIndexOfHighestComponent.
	double compsHeight = getHeightofAllComponents(comps);
	if (compsHeight > getHeight()) {
		compList.add(comps[getIndexOfHighestComponent(comps)]);
	}
	Component[] collapseComps = new Component[compList.size()];
	compList.toArray(collapseComps);
	return collapseComps;
}

public void dockingContainerChange(DockingContainerChangeEvent evt) {
	// Collapsing happens only for events that carry a source event. The dock that fired the event
	// is never collapsed, even when it is the tallest.
	if (evt.getSourceEvent() != null) {
		for (Component c : getComponentsToCollapse(getComponents())) {
			if(c instanceof DockingContainer) {
				DockingContainer dc = (DockingContainer)c;
				if (dc != evt.getSource()) {
					dc.setComponentVisible(false, null);
				}
			}
		}
	}
	if (evt.isClosed()) {
		// Removing the closed dock also drops this pane as its listener.
		removeContainer((DockingContainer)evt.getSource());
	}
	if (evt.isComponentVisible()) {
		revalidate();
		repaint();
	}
}

public int getIndexOfHighestComponent(Component[] comps) {
	// Compares current bounds heights, and the strict comparison keeps the earliest index on ties.
	// An empty array fails at heights[0].
	int[] heights = new int[comps.length];
	int i=0;
	for (Component c : comps) {
		heights[i++] = c.getHeight();
	}

	int max = heights[0];
	int index = 0;
	for (int j=1;j<heights.length;j++) {
		if (heights[j] > max) {
			max = heights[j];
			index = j;
		}
	}
	return index;
}

public double getHeightofAllComponents(Component[] comps) {
	double height = 0;
	for (Component c : comps) {
		// Uses each dock's visible height, not its bounds height.
		height += ((DockingContainer)c).getVisibleHeight();
	}
	return height;
}

public static void main(String[] args) {
	// Demo window with an add button and docks using varied constructor flags, one of them holding
	// a table and a long list.
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
			final DockingPane p = new DockingPane();
			JFrame frame = new JFrame("Docking");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setPreferredSize(new Dimension(300,700));
			Container pane = frame.getContentPane();
			pane.setLayout(new BorderLayout());

			JButton addButton = new JButton("Add Component");
			addButton.setAlignmentX(Component.CENTER_ALIGNMENT);
			addButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					DockingContainer cont = new DockingContainer("Title ", new JPanel());
					p.addContainer(cont);
				}
			});

			p.addContainer(new DockingContainer("Simple component ", new JLabel("asasd")));
			p.addContainer(new DockingContainer("Simple component not collapsable ", new JLabel("asasd"), false, false, false));
			p.addContainer(new DockingContainer("Simple non activatable ", new JLabel("<html>adasdasdasd<br>skdjfklsdf<br>aksjhdlakjsd<br>asdhjadslh<br>"), false));
			p.addContainer(new DockingContainer("Simple non activatable non closable ", new JPanel(), false, false));
			p.addContainer(new DockingContainer("Simple"));
			p.addContainer(new DockingContainer("Simple with icon", new JPanel(), false, false, true, new ImageIcon(DockingPane.class.getResource("/epos/ui/docking/resources/run.png"))));
			p.addContainer(new DockingContainer("Simple activatable non closable ", new JPanel(), true, false));
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());
			String[] header = {"First Name", "Last Name", "Sport",
					"# of Years", "Vegetarian"};

			Object[][] data = {
					{"Anna", "Berger", "Snowboarding",
					new Integer(5), false},
					{"Clara", "Dorn", "Rowing",
					new Integer(3), true},
					{"Erika", "Falk", "Knitting",
					new Integer(2), false},
					{"Greta", "Hahn", "Speed reading",
					new Integer(20), true},
					{"Ivo", "Jung", "Pool",
					new Integer(10), false},
					{"Ivo", "Jung", "Pool",
					new Integer(10), false},
					{"Ivo", "Jung", "Pool",
					new Integer(10), false},
					{"Ivo", "Jung", "Pool",
					new Integer(10), false},
					{"Clara", "Dorn", "Rowing",
					new Integer(3), true},
					{"Erika", "Falk", "Knitting",
					new Integer(2), false},
					{"Greta", "Hahn", "Speed reading",
					new Integer(20), true},
			};

			panel.add(new JTable(data, header), BorderLayout.NORTH);

			DefaultListModel listModel = new DefaultListModel();
			listModel.addElement("Homer Simpson");
			listModel.addElement("Karl Lenz");
			listModel.addElement("Greta Hahn");
			listModel.addElement("Moritz Neu");
			listModel.addElement("Luca Toni");
			listModel.addElement("Albert Camus");
			listModel.addElement("David Hasselhoff");
			listModel.addElement("Arghus Nautus");
			listModel.addElement("Ortrun die Grosse");
			listModel.addElement("Homer Simpson");
			listModel.addElement("Karl Lenz");
			listModel.addElement("Greta Hahn");
			listModel.addElement("Moritz Neu");
			listModel.addElement("Luca Toni");
			listModel.addElement("Albert Camus");
			listModel.addElement("David Hasselhoff");
			listModel.addElement("Arghus Nautus");
			listModel.addElement("Ortrun die Grosse");
			listModel.addElement("Homer Simpson");
			listModel.addElement("Karl Lenz");
			listModel.addElement("Greta Hahn");
			listModel.addElement("Moritz Neu");
			listModel.addElement("Luca Toni");
			listModel.addElement("Albert Camus");
			listModel.addElement("David Hasselhoff");
			listModel.addElement("Arghus Nautus");
			listModel.addElement("Ortrun die Grosse");

			JList list = new JList(listModel);
			panel.add(list, BorderLayout.SOUTH);

			DockingContainer trashContainer = new DockingContainer("Lots of trash", panel);
			p.addContainer(trashContainer);
			pane.add(addButton, BorderLayout.NORTH);
			pane.add(p, BorderLayout.CENTER);

			System.out.println(p.getHeightofAllComponents(p.getComponents()));

			frame.pack();
			frame.setVisible(true);
		}
	});
}

/**
 * Inner timing target that uses the enclosing pane's components, repaint and imageMover field. Its
 * constructor starts the animator, so creating one begins the animation.
 */
class ImageMover implements TimingTarget {
	/**Duration of the switch animation in milliseconds*/
	public static final int SPEED = 300;

	/**
	 * image is the whole pane without the two docks, i_image and j_image are the docks themselves,
	 * and ip and jp are their bounds before the swap.
	 */
	private BufferedImage image, i_image, j_image;
	private Rectangle ip, jp;
	private float fraction;
	Animator ani;


	private Point target_i, target_j;

	public ImageMover(int i, int j) {
		// Ordering the indices makes i the upper dock, which the targets in initImages assume.
		if (i > j) {
			int temp = i;
			i = j;
			j = temp;
		}
		initImages(i,j);
		// Runs for 300 ms, easing in over the first 40% and out over the last 30%.
		ani = new Animator(SPEED, this);
		ani.setAcceleration(0.4f);
		ani.setDeceleration(0.3f);
		ani.start();
	}

	public void paint(Graphics g) {
		g.drawImage(image,0,0,null);

		// y moves linearly from the old bounds to the targets. The x offset peaks at fraction 0.5:
		// with x at 0, the upper dock swings to -50 and the lower to +50, and both return to 0 at
		// the end.
		int iy = (int) (ip.y + (target_i.y - ip.y)*fraction);
		int jy = (int) (jp.y + (target_j.y - jp.y)*fraction);
		int ix = (int) (ip.x + (ip.x-100) * (fraction>0.5?1-fraction:fraction));
		int jx = (int) (jp.x + (jp.x+100) * (fraction>0.5?1-fraction:fraction));

		g.drawImage(i_image,ix,iy,null);
		g.drawImage(j_image,jx,jy,null);
	}

	protected void initImages(int i, int j) {
		image = null;
		// Both docks are hidden while the pane is printed, so the background snapshot leaves their
		// area empty. They are shown again at the end.
		getComponent(i).setVisible(false);
		getComponent(j).setVisible(false);
		ip = getComponent(i).getBounds();
		jp = getComponent(j).getBounds();
		// After the switch the second dock takes the first dock's old position
		// and the first dock sits directly below it.
		target_i = new Point(jp.x, ip.y + jp.height);
		// With the upper dock at y 0 and height 100, and the lower dock at y 100 and height 50,
		// the lower dock moves to y 0 and the upper dock to y 50.
		target_j = new Point(ip.x, ip.y);

		i_image = getDockingImage(i);
		j_image = getDockingImage(j);
		image = GraphicsUtilities.createCompatibleTranslucentImage(getWidth(), getHeight());
		print(image.getGraphics());

		getComponent(i).setVisible(true);
		getComponent(j).setVisible(true);
	}

	protected BufferedImage getDockingImage(int index) {
		Component c = getComponent(index);
		BufferedImage img = GraphicsUtilities.createCompatibleTranslucentImage(c.getWidth(), c.getHeight());
		c.print(img.getGraphics());
		return img;
	}

	public void begin() {

	}

	public void end() {
		// Clearing the field hands painting back to the normal children.
		imageMover = null;
	}

	public void repeat() {

	}

	public void timingEvent(float fraction) {
		// The repaint routes through paint to this mover while the field is set.
		this.fraction = fraction;
		repaint();
	}
}

}
