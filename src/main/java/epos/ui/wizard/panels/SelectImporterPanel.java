/*
 * Shows a wizard page listing reader descriptions, sorted by name, from which the user picks one
 * importer for a file. A single click resolves the description to a reader through the core reader
 * handler and re-validates the wizard. A double click resolves it and advances at once. When
 * leaving the page, getNext hands the file type to a SelectReaderSupport reader and inserts a
 * property-editor page if the reader has editable properties; otherwise it goes straight to the
 * follow-up panel given at construction. getComponent sorts the description list, so it relies on
 * the five-argument constructor having supplied one.
 */
package epos.ui.wizard.panels;

import appcore.io.FileType;
import appcore.io.Reader;
import appcore.io.ReaderHandler.ReaderDescription;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.randgestalten.bean.PropertyEditorUtils;

import epos.Epos;
import epos.io.SelectReaderSupport;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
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

/**
 * This class is a wizard panel which shows a list
 * to select an {@link appcore.io.Reader}.
 * 
 */
public class SelectImporterPanel extends AbstractWizardPanel {

    private JPanel panel;
    /**
     * Written by the list's selection and mouse listeners and null while nothing is chosen;
     * validate and getNext both read it.
     */
    private Reader selectedReader;
    /**
     * Sorted in place by getComponent, so the caller's list is reordered as well.
     */
    private List<ReaderDescription> possibleReaderDesc;
    private File file;
    private String fileName;
    private FileType filetype;
    /**
     * Rebuilt on every getNext call, so going back and forward gives a fresh configuration page.
     */
    private PropertyEditorWizardPanel configPanel;
    private SelectImporterPanel nextPanel;

    public SelectImporterPanel() {
        super("Importer Selection", "Select an importer");
    }

    public SelectImporterPanel(File file, String fileName, FileType filetype, List<ReaderDescription> possibleReaderDesc, SelectImporterPanel nextPanel) {
        super("Importer Selection", "Select an importer for " + fileName);
        this.file = file;
        this.fileName = fileName;
        this.possibleReaderDesc = possibleReaderDesc;
        this.nextPanel = nextPanel;
        this.filetype = filetype;
    }

    public Reader getSelectedReader() {
        return selectedReader;
    }

    public File getFile() {
        return file;
    }

    @Override
    public String validate() {
        // A non-null return is the error message that keeps the wizard on this page; null lets it
        // move on.
        if (selectedReader == null) {
            return "Please select an importer";
        }
        return null;
    }

    @Override
    public WizardPanel getNext() {
        // Gives a delegating reader the file type so it can settle on a concrete reader before its
        // properties are configured.
        if(selectedReader instanceof SelectReaderSupport){
            ((SelectReaderSupport)selectedReader).setSelectedReader(filetype);
        }
        configPanel = createConfigurationPanel(selectedReader, file, fileName, nextPanel);
        if (configPanel != null) {
            return configPanel;
        }
        // Reached when the reader has no editable properties or is null, so the configuration step
        // is skipped.
        return nextPanel;
    }

    /**
     * Returns null for a null reader or one without editable properties. Otherwise it returns a
     * property page that continues to nextPanel when finished.
     */
    public static PropertyEditorWizardPanel createConfigurationPanel(Reader reader, File file, String fileName, SelectImporterPanel nextPanel) {
        if (reader == null) {
            return null;
        }
        if (PropertyEditorUtils.hasProperties(reader)) {
            return new PropertyEditorWizardPanel("Importer [ Type ]",
                    "Configure the selected importer for " + fileName, reader, nextPanel);
        }
        return null;
    }

    /**
     * Applies the same null and properties rules, but the page gets a generic subtitle and no
     * follow-up panel.
     */
    public static PropertyEditorWizardPanel createConfigurationPanel(Reader reader) {
        if (reader == null) {
            return null;
        }
        if (PropertyEditorUtils.hasProperties(reader)) {
            return new PropertyEditorWizardPanel("Importer [ Type ]",
                    "Configure importer", reader);
        }
        return null;
    }

    /**
     * Create the component.
     * 
     * @return The component.
     */
    public JComponent getComponent() {
        // Built lazily once and then cached, so the list shows the descriptions present at the
        // first call.
        if (panel == null) {
            // Uses String.compareTo, which is case-sensitive, so "Zeta" sorts before "alpha".
            Collections.sort(possibleReaderDesc, new Comparator<ReaderDescription>() {

                public int compare(ReaderDescription o1, ReaderDescription o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });

            final JList list = ComponentUtils.createList(possibleReaderDesc);
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.setCellRenderer(new ImporterCellRenderer(this));

            list.addListSelectionListener(new ListSelectionListener() {

                public void valueChanged(ListSelectionEvent e) {
                    // The index is -1 when the selection is cleared, and the reader is then reset
                    // so validate blocks leaving the page.
                    if (list.getSelectedIndex() >= 0) {
                        ReaderDescription readerDescription = (ReaderDescription) list.getSelectedValue();
                        selectedReader = Epos.getEpos().getCore().getReaderHandler().getReader(readerDescription);
                    } else {
                        selectedReader = null;
                    }
                    // Re-runs validation so the wizard reflects the new selection.
                    wizard.validate();
                }
            });
            list.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        int index = list.locationToIndex(e.getPoint());
                        // locationToIndex returns -1 for an empty list, so the click is ignored.
                        if (index < 0) {
                            return;
                        }
                        Object item = list.getModel().getElementAt(index);
                        if (item != null) {
                            ReaderDescription readerDescription = (ReaderDescription) item;
                            // Sets the reader directly rather than through the selection listener,
                            // so it is in place before showNext calls validate and getNext.
                            selectedReader = Epos.getEpos().getCore().getReaderHandler().getReader(readerDescription);
                            wizard.showNext();
                        }
                    }
                }
            });

            panel = ComponentUtils.createPanel();
            panel.setLayout(new BorderLayout());
            panel.add(ComponentUtils.createScrollPane(list), BorderLayout.CENTER);

            panel.setPreferredSize(new Dimension(450, 300));
        }
        return panel;
    }

    /**
     * A single instance paints every row; each call to getListCellRendererComponent reconfigures
     * the shared labels and returns itself.
     */
    private class ImporterCellRenderer extends JPanel implements ListCellRenderer {

        private final Dimension iconSize = new Dimension(32, 32);
        public JLabel icon;
        public JLabel name;
        public JEditorPane description;
        private SelectImporterPanel page;
        /**
         * The selected row gets the drop shadow and every other row gets this 1-pixel empty
         * border.
         */
        protected Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
        protected DropShadowBorder dropShadow = new DropShadowBorder();
        /**
         * Set on each render call and read by paintComponent to fill the row background.
         */
        private Color fillColor;

        public ImporterCellRenderer(SelectImporterPanel page) {
            this.page = page;
            this.setBackground(Color.white);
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
            // Columns are a 2dlu margin, a centred 40px icon column, a 1px gap, a growing text
            // column and a 2dlu margin. Rows are a 2dlu margin, 15px for the name, 30px for the
            // description and a 4dlu bottom margin. The icon spans both text rows.
            this.setLayout(new FormLayout("2dlu, c:40px, 1px, f:p:g, 2dlu", "2dlu, 15px, 30px, 4dlu"));
            CellConstraints cc = new CellConstraints();
            this.add(icon, cc.xywh(2, 2, 1, 2));
            this.add(name, cc.xy(4, 2));
            this.add(description, cc.xy(4, 3));
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

            if (isSelected) {
                fillColor = list.getSelectionBackground();
                setBorder(dropShadow);
            } else {
                fillColor = list.getBackground();
                setBorder(noFocusBorder);
            }
            setEnabled(list.isEnabled());
            ReaderDescription readerDescription = (ReaderDescription) value;
            name.setText(readerDescription.getName());
            description.setText(readerDescription.getDescription());

            ImageIcon imageIcon = new ImageIcon();
            try {
                // The description's extension string is loaded as a class, and that class's
                // resource map supplies the "icon" entry. If loading fails, the empty ImageIcon
                // remains and the row shows no picture.
                Class cls = InstanceFactory.getInstance().loadClass(readerDescription.getExtension());
                ResourceMap resources = Application.getInstance().getContext().getResourceMap(cls);
                try {
                    imageIcon = resources.getImageIcon("icon");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            icon.setIcon(imageIcon);

            return this;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Color old = g.getColor();
            g.setColor(fillColor);
            // Fills from 3px left of and 1px above the icon, inset from the panel's size. For
            // example, a 400x60 row gets a 390x53 fill, which leaves part of the border uncovered.
            g.fillRect(icon.getX() - 3, icon.getY() - 1, this.getWidth() - 10, this.getHeight() - 7);
            g.setColor(old);
        }
    }
}
