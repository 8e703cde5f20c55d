/*
 * Offers a single-choice list of exporters and turns the choice into a Writer for the wizard. The
 * list holds the descriptions given to the constructor. When none were given, it holds every
 * writer from the core's handler whose target type is File. The rows are sorted by name and drawn
 * by a renderer that shows an icon, a name and a description. Selecting a row fetches the matching
 * writer and revalidates the page, and a double-click picks the row and advances. getNext then
 * offers a property editor page for the writer when it has properties.
 */
package epos.ui.wizard.panels;

import appcore.io.Writer;
import appcore.io.WriterHandler;
import appcore.io.WriterHandler.WriterDescription;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.randgestalten.bean.PropertyEditorUtils;

import epos.Epos;
import epos.ui.util.ComponentUtils;
import epos.ui.wizard.AbstractWizardPanel;
import epos.ui.wizard.WizardPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.java.plugin.extension.InstanceFactory;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.swingx.border.DropShadowBorder;

public class SelectExporterPanel extends AbstractWizardPanel
{
	private JPanel panel;
	private Writer selectedWriter;
	private List<WriterHandler.WriterDescription> writerDescriptions;
	private WriterHandler.WriterDescription selectedDescription;

	public SelectExporterPanel(List<WriterHandler.WriterDescription> writerDescriptions)
	{
		super("Exporter Selection","Select an exporter");
		this.writerDescriptions = writerDescriptions;
	}

	public Writer getSelectedWriter()
	{
		return selectedWriter;
	}

	@Override
	public String validate()
	{
		if (selectedWriter == null)
			return "Please select an exporter";
		return null;
	}

	@Override
	public WizardPanel getNext()
	{
		// A new configuration page is built on every call, for the writer currently selected.
		return createConfigurationPanel(selectedWriter);
	}

	public static WizardPanel createConfigurationPanel(Writer writer)
	{
		// A null writer, or one without editable properties, yields null instead of a page.
		if (writer == null)
			return null;
		if (PropertyEditorUtils.hasProperties(writer))
		{
			return new PropertyEditorWizardPanel("Exporter [ Type ]","Configure the selected exporter",writer);
		}else
			return null;
	}

	public JComponent getComponent()
	{
		if (panel == null)
		{
			List<WriterHandler.WriterDescription> descriptions = new ArrayList<WriterHandler.WriterDescription>();
			// Only a null list triggers the lookup; an empty list from the caller leaves the list
			// empty.
			if (writerDescriptions == null)
			{
				for(WriterHandler.WriterDescription d : Epos.getEpos().getCore().getWriterHandler().getWriter())
				{
					if(d.getTargetType().equals(File.class))
						descriptions.add(d);
				}
			} else
				descriptions.addAll(writerDescriptions);
			// Sorting a copy leaves the caller's list untouched; String.compareTo is
			// case-sensitive, so "Zip" sorts before "csv".
			Collections.sort(descriptions,new Comparator<WriterHandler.WriterDescription>()
			{
				public int compare(WriterDescription o1, WriterDescription o2)
				{
					return o1.getName().compareTo(o2.getName());
				}
			});
			final JList list=ComponentUtils.createList(descriptions);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setCellRenderer(new ImporterCellRenderer(this));
			list.addListSelectionListener(new ListSelectionListener()
			{
				public void valueChanged(@SuppressWarnings("unused")
				ListSelectionEvent e)
				{
					// Index -1 means the selection was cleared, which makes validate() report that
					// an exporter is missing.
					if (list.getSelectedIndex() >= 0)
					{
						selectedDescription=(WriterDescription) list.getSelectedValue();
						selectedWriter =Epos.getEpos().getCore().getWriterHandler().getWriter(selectedDescription);
					} else
						selectedWriter = null;
					wizard.validate();
				}
			});
			list.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent e)
				{
					if (e.getClickCount() == 2)
					{
						// locationToIndex gives the nearest row for a click below the last one,
						// and -1 only for an empty list, hence the check.
						int index = list.locationToIndex(e.getPoint());
						if (index < 0)
							return;
						Object item = list.getModel().getElementAt(index);
						if (item != null)
						{
							WriterDescription writerDescription = (WriterDescription) item;
							selectedWriter = Epos.getEpos().getCore().getWriterHandler().getWriter(writerDescription);
							// The double-clicked writer is stored before showNext, so getNext
							// builds its page for that writer.
							wizard.showNext();
						}
					}
				}
			});
			panel = ComponentUtils.createPanel();
			panel.setLayout(new BorderLayout());
			panel.add(new JScrollPane(list), BorderLayout.CENTER);
			panel.setPreferredSize(new Dimension(450, 300));
		}
		return panel;
	}

	public WriterHandler.WriterDescription getSelectedDescription()
	{
		return selectedDescription;
	}
	
	/**
	 * One instance draws every row: each call rewrites the labels, border and fill colour and
	 * returns itself.
	 */
	private class ImporterCellRenderer extends JPanel implements ListCellRenderer
	{
		private final Dimension iconSize = new Dimension(32, 32);
		public JLabel icon;
		public JLabel name;
		public JEditorPane description;
		private SelectExporterPanel page;
		protected Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
		protected DropShadowBorder dropShadow = new DropShadowBorder();
		private Color fillColor;

		public ImporterCellRenderer(SelectExporterPanel page)
		{
			this.page = page;
			setBackground(Color.white);
			setBorder(dropShadow);
			icon = ComponentUtils.createLabel("");
			icon.setPreferredSize(iconSize);
			icon.setMinimumSize(iconSize);
			icon.setMaximumSize(iconSize);
			icon.setFocusable(false);
			icon.setOpaque(false);
			name = ComponentUtils.createLabel("");
			name.setFocusable(false);
			name.setFont(Font.decode("Arial-Bold-12"));
			name.setOpaque(false);
			name.setBorder(ComponentUtils.createInsetBorder(0, 0, 1, 0));
			description = ComponentUtils.makeComponent(new JEditorPane());
			description.setEditable(false);
			description.setFocusable(false);
			description.setOpaque(false);
			description.setFont(Font.decode("Arial-Plain-12"));
			// Columns: 2dlu margin, 40px centred icon column, 1px gap, growing text column, 2dlu
			// margin; rows: 2dlu margin, 15px name, 30px description, 4dlu. The icon spans both
			// text rows.
			setLayout(new FormLayout("2dlu, c:40px, 1px, f:p:g, 2dlu",
					"2dlu, 15px, 30px, 4dlu"));
			CellConstraints cc = new CellConstraints();
			add(icon, cc.xywh(2, 2, 1, 2));
			add(name, cc.xy(4, 2));
			add(description, cc.xy(4, 3));
		}

		public Component getListCellRendererComponent(JList list, Object value,
				@SuppressWarnings("unused") int index, boolean isSelected,
				@SuppressWarnings("unused") boolean cellHasFocus)
		{
			// Selected rows get the list's selection colour and the drop shadow; other rows get
			// the list background and a 1px empty border.
			if (isSelected)
			{
				fillColor = list.getSelectionBackground();
				setBorder(dropShadow);
			} else
			{
				fillColor = list.getBackground();
				setBorder(noFocusBorder);
			}
			setEnabled(list.isEnabled());
			WriterDescription writerDescription = (WriterDescription) value;
			name.setText(writerDescription.getName());
			description.setText(writerDescription.getDescription());
			// Starting from an empty icon keeps a failed lookup from showing the icon left over
			// from the previous row.
			ImageIcon imageIcon = new ImageIcon();
			try
			{
				// The description's extension is loaded as a class to find its resource map and
				// that map's "icon" entry; a missing class or a failed lookup each leave the empty
				// icon.
				Class cls = InstanceFactory.getInstance().loadClass(
						writerDescription.getExtension());
				ResourceMap resources = Application.getInstance().getContext()
						.getResourceMap(cls);
				try
				{
					imageIcon = resources.getImageIcon("icon");
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			} catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			}
			icon.setIcon(imageIcon);
			return this;
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			Color old = g.getColor();
			g.setColor(fillColor);
			// This is painted after the white background but before the children, so the
			// non-opaque labels show over it. For an icon at (4, 4) in a 300 by 60 cell, the fill
			// starts at (1, 3) and is 290 by 53.
			g.fillRect(icon.getX() - 3, icon.getY() - 1, getWidth() - 10,
					getHeight() - 7);
			g.setColor(old);
		}
	}		
}
