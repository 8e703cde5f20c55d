/*
 * Builds a horizontal toolbar from a layout of string keys, where each key other than " ", "\t" or
 * "-" takes the next component of the item array in order, and offers a popup entry that opens a
 * sheet of check boxes. The user's choice is saved in Preferences under the toolbar name plus
 * ".hidden", and every change rebuilds the whole bar. Because of this, build and the sheet must
 * walk the layout the same way so that each key is paired with the same item.
 */
package epos.ui.util.toolbar;

import epos.Preferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * A toolbar laid out from a list of keys: an item's name places the next item, " " a space,
 * "\t" a flexible gap and "-" a separator. Its popup menu lets the user hide items in a sheet
 * below the bar; the hidden items are stored in the preferences under the toolbar's name.
 */
public class CustomizedToolbar extends JComponent {
	/**
	 * Top and bottom colours of the background gradient painted in paintComponent.
	 */
	private static final Color TOP = new Color(0xe4e4e4);
	private static final Color BOTTOM = new Color(0xc4c4c4);

	/**
	 * Items are matched to the non-spacer keys of layout by position, not by their names.
	 */
	private final JComponent[] items;
	private final String[] layout;
	private final String name;
	private AnimatedSheet sheet;

	public CustomizedToolbar(JComponent[] items, String[] layout, String name) {
		this.items = items;
		this.layout = layout;
		this.name = name;
		setName(name);
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
		JPopupMenu popup = new JPopupMenu();
		JMenuItem customize = new JMenuItem("Customize Toolbar...");
		customize.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showCustomizeSheet();
			}
		});
		popup.add(customize);
		setComponentPopupMenu(popup);
		// Built once here; after this only setHiddenItems rebuilds the bar.
		build();
	}

	/**
	 * For a toolbar named "main" this gives "main.hidden".
	 */
	private String hiddenKey() {
		return name + ".hidden";
	}

	private List<String> getHidden() {
		return Preferences.get(hiddenKey(), new ArrayList<String>());
	}

	private void build() {
		removeAll();
		List<String> hidden = getHidden();
		// Index into items, advanced once per non-spacer key even when the item is hidden. So the
		// layout {"open", "-", "save", "help"} with three items maps open, save and help to items
		// 0, 1 and 2 whatever is hidden. Keys left over after the last item are ignored.
		int next = 0;
		for (String key : layout) {
			if (key.equals(" ")) {
				add(Box.createHorizontalStrut(10));
			} else if (key.equals("\t")) {
				add(Box.createHorizontalGlue());
			} else if (key.equals("-")) {
				JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
				separator.setUI(new MacToolbarSeparatorUI());
				add(separator);
			} else if (next < items.length) {
				JComponent item = items[next++];
				if (!hidden.contains(key)) {
					item.setAlignmentY(Component.CENTER_ALIGNMENT);
					// only the flexible gaps take extra width
					item.setMaximumSize(item.getPreferredSize());
					add(item);
					// Keeps a two-pixel gap after each shown item.
					add(Box.createHorizontalStrut(2));
				}
			}
		}
		// Needed because components were removed and added while the bar may already be on screen.
		revalidate();
		repaint();
	}

	/**
	 * Hides the named items (others are shown) and stores the choice.
	 */
	public void setHiddenItems(List<String> hidden) {
		// A copy is stored, so the caller may go on changing its own list.
		Preferences.put(hiddenKey(), new ArrayList<String>(hidden));
		build();
	}

	private void showCustomizeSheet() {
		// Stops a second sheet from opening while one is showing; a closed sheet is replaced by a
		// new one.
		if (sheet != null && sheet.isVisible()) return;
		sheet = new AnimatedSheet(this);
		final List<JCheckBox> boxes = new ArrayList<JCheckBox>();
		JPanel list = new JPanel();
		list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
		list.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		List<String> hidden = getHidden();
		int next = 0;
		for (String key : layout) {
			// Walks the layout the same way as build, so each box belongs to the same item that
			// key places on the bar.
			if (key.equals(" ") || key.equals("\t") || key.equals("-") || next >= items.length) continue;
			JCheckBox box = new JCheckBox(title(items[next++], key), !hidden.contains(key));
			// The key travels in the box's name and is read back when Done is pressed.
			box.setName(key);
			boxes.add(box);
			list.add(box);
		}
		JButton done = new JButton("Done");
		done.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				List<String> hide = new ArrayList<String>();
				for (JCheckBox box : boxes) {
					// Unticked boxes make up the new hidden list, so ticking a box again shows its
					// item.
					if (!box.isSelected()) hide.add(box.getName());
				}
				setHiddenItems(hide);
				sheet.setVisible(false);
			}
		});
		JPanel bar = new JPanel(new BorderLayout());
		bar.setBorder(BorderFactory.createEmptyBorder(0, 8, 8, 8));
		bar.add(done, BorderLayout.EAST);
		sheet.getContentPane().add(list, BorderLayout.CENTER);
		sheet.getContentPane().add(bar, BorderLayout.SOUTH);
		sheet.setDefaultButton(done);
		sheet.setVisible(true);
	}

	/**
	 * The text a user knows the item by: a button's text or the label of a group.
	 */
	private static String title(Component item, String key) {
		// The title is the button text if there is one, then the label text, then the first titled
		// child of a container; failing all of these it is the key.
		if (item instanceof AbstractButton) {
			String text = ((AbstractButton) item).getText();
			if (text != null && text.length() > 0) return text;
		}
		if (item instanceof JLabel) {
			String text = ((JLabel) item).getText();
			if (text != null && text.length() > 0) return text;
		}
		// Containers that are not buttons are searched child by child, skipping buttons. The
		// recursion passes a null key, so a child without text yields null and the search moves
		// on.
		if (item instanceof Container && !(item instanceof AbstractButton)) {
			for (Component c : ((Container) item).getComponents()) {
				if (c instanceof AbstractButton) continue;
				String text = title(c, null);
				if (text != null) return text;
			}
		}
		return key;
	}

	protected void paintComponent(Graphics g) {
		// Paints on a copy of the Graphics, so the gradient paint set here does not carry over to
		// the children painted afterwards.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setPaint(new GradientPaint(0, 0, TOP, 0, getHeight(), BOTTOM));
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.dispose();
	}
}
