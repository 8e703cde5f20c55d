/*
 * Modeless dialog over the main frame that places a HelpOverview search list to the left of a
 * HelpDetail page pane, both using the TracService from InstanceFactory. The help filter limits
 * which wiki pages the list shows. Selecting a row loads that page into the detail pane.
 */
package epos.ui.help;

import de.unijena.bioinf.trac.TracService;

import epos.Epos;
import epos.ui.util.ComponentUtils;

import javax.swing.JDialog;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.java.plugin.extension.InstanceFactory;

public class HelpView extends JDialog
{
    private HelpOverview overview;
    private HelpDetail detail;
    private TracService tracService;
    private String helpFilter;

    /**
     * Create new dialog for help view
     */
    public HelpView(String helpFilter) {
        super(Epos.getEpos().getViewManager().getMainFrame(), false);
        this.helpFilter = helpFilter;
        tracService = InstanceFactory.getInstance().get(TracService.class);

        JSplitPane split = ComponentUtils.createSplit();
        split.setLeftComponent(overview = HelpOverview.create(tracService, helpFilter));
        split.setRightComponent(detail = new HelpDetail());
        // Gives the list a tenth of any extra width when the split is resized; the page pane takes
        // the rest.
        split.setResizeWeight(0.1);
        setContentPane(split);
        pack();
        setLocationRelativeTo(null);
        overview.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Acts only once the selection settles; a null page, as when the table selection
                // is cleared before new results arrive, leaves the detail pane unchanged.
                if (!e.getValueIsAdjusting()) {
                    final String page = overview.getSelectedPage();
                    if (page != null) detail.setPage(page, tracService);
                }
            }
        });
    }


}
