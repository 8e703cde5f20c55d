// Stand-in for org.divxdede.swing.busy.JBusyComponent: wraps a view; while busy, a translucent
// layer with a spinning busy label covers the view and swallows mouse and key input.
package org.divxdede.swing.busy;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;

import org.jdesktop.swingx.JXBusyLabel;

public class JBusyComponent<T extends JComponent> extends JComponent {
	private final JPanel layer;
	private final JXBusyLabel busyLabel;

	public JBusyComponent(T view) {
		setLayout(new OverlayLayout(this));
		busyLabel = new JXBusyLabel(new Dimension(32, 32));
		layer = new JPanel(new GridBagLayout()) {
			protected void paintComponent(Graphics g) {
				g.setColor(new Color(255, 255, 255, 150));
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		};
		layer.setOpaque(false);
		layer.add(busyLabel);
		layer.addMouseListener(new MouseAdapter() {
		});
		layer.addKeyListener(new KeyAdapter() {
		});
		layer.setVisible(false);
		layer.setAlignmentX(CENTER_ALIGNMENT);
		layer.setAlignmentY(CENTER_ALIGNMENT);
		view.setAlignmentX(CENTER_ALIGNMENT);
		view.setAlignmentY(CENTER_ALIGNMENT);
		add(layer);
		add(view);
	}

	public void setBusy(boolean busy) {
		busyLabel.setBusy(busy);
		layer.setVisible(busy);
		if (busy) layer.requestFocusInWindow();
		repaint();
	}

	public boolean isOptimizedDrawingEnabled() {
		return false;
	}
}
