/*
 * Shows a searchable one-column table of wiki help pages from a TracService. create builds a
 * Controller, and initComponents hands it the table, search field and busy wrapper before calling
 * init, which binds the table model and starts the first search. Each search runs as a background
 * Task that queries the wiki and keeps only hits whose URL contains the help filter. On success it
 * replaces the table rows. The search field's action starts a new search, cancelling the one held
 * in the controller; its cancel action stops the current one. Callers listen for selection changes
 * and read the chosen page name through getSelectedPage.
 */
package epos.ui.help;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.gui.TableFormat;
import ca.odell.glazedlists.swing.EventTableModel;

import de.unijena.bioinf.trac.SearchHit;
import de.unijena.bioinf.trac.TracService;

import epos.Epos;
import epos.ui.util.ComponentUtils;
import epos.ui.util.DialogUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionListener;

import org.divxdede.swing.busy.JBusyComponent;
import org.jdesktop.application.Application;
import org.jdesktop.application.Task;
import org.jdesktop.swingx.JXSearchField;

public class HelpOverview extends JPanel {

    private Controller controller;
    private JTable contentTable;

    public static HelpOverview create(TracService tracService, String helpFilter) {
        return new HelpOverview(new Controller(tracService, helpFilter));
    }

    HelpOverview(Controller controller) {
        this.controller = controller;
        initComponents();
    }

    private void initComponents() {
        contentTable = ComponentUtils.makeTable(new JTable());
        JScrollPane scroll = ComponentUtils.createScrollPane(contentTable);
        JBusyComponent busyComponent = new JBusyComponent(scroll);
        JXSearchField searchField = ComponentUtils.createSearchField();

        controller.setBusyComponent(busyComponent);
        controller.setContentTable(contentTable);
        controller.setSearchField(searchField);
        // init must follow the three setters, since it dereferences the table, the search field
        // and the busy component.
        controller.init();

        setLayout(new BorderLayout());
        add(searchField, BorderLayout.NORTH);
        add(busyComponent, BorderLayout.CENTER);
    }

    public void addListSelectionListener(ListSelectionListener listener) {
        contentTable.getSelectionModel().addListSelectionListener(listener);
    }

    /**
     * Returns null when no row is selected.
     */
    public String getSelectedPage() {
        return controller.getSelectedPage();
    }


    /**
     * Holds the state shared by the listeners and the running task; search points at the task in
     * flight, so a new search can cancel it.
     */
    public static class Controller {
        JTable contentTable;
        JXSearchField searchField;
        TracService tracService;
        private String helpFilter;
        JBusyComponent busyComponent;
        BasicEventList<WikiHit> wikiPages;
        SearchTask search;
        private EventTableModel<WikiHit> model;

        public Controller(TracService tracService, String helpFilter) {
            this.tracService = tracService;
            // A null filter becomes the empty string, which every URL contains, so no search hit
            // is dropped.
            if (helpFilter == null) helpFilter = "";
            this.helpFilter = helpFilter;
        }

        public void setContentTable(JTable contentTable) {
            this.contentTable = contentTable;
        }

        public void setSearchField(JXSearchField searchField) {
            this.searchField = searchField;
        }

        public void setBusyComponent(JBusyComponent busyComponent) {
            this.busyComponent = busyComponent;
        }

        public void init() {
            wikiPages = new BasicEventList<WikiHit>();
            // Rows appear in SortedList order, which is WikiHit.compareTo by URL, not the order
            // returned by the search; getSelectedPage reads through this model, so a table row
            // index maps to the sorted position.
            model = new EventTableModel<WikiHit>(new SortedList<WikiHit>(wikiPages), new WikiTableFormat());
            contentTable.setModel(model);
            searchField.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The busy overlay is turned on here and turned off in succeeded, failed or
                    // the cancel action.
                    busyComponent.setBusy(true);
                    if (search != null) {
                        search.cancel(true);
                        search = null;
                    }
                    search = new SearchTask(searchField.getText());
                    search.execute();
                }
            });
            searchField.setCancelAction(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Only cancels; search keeps the cancelled task until the next search replaces
                    // it.
                    if (search != null) search.cancel(true);
                    busyComponent.setBusy(false);
                }
            });

            // Initial search uses the help filter as its pattern. It is stored in search, so a
            // later search cancels it.
            search = new SearchTask(helpFilter);
            search.execute();

        }

        public String getSelectedPage() {
            int row = contentTable.getSelectedRow();
            if (row >= 0) {
                // The table has no row sorter of its own here, so the view row index equals the
                // model index.
                return model.getElementAt(row).page;
            }
            return null;
        }

        /**
         * Runs doInBackground off the event dispatch thread; the framework calls succeeded or
         * failed back on it, so only those touch Swing components and the event list.
         */
        class SearchTask extends Task<List<WikiHit>, List<WikiHit>> {
            private String pattern;

            public SearchTask(String pattern) {
                super(Application.getInstance());
                this.pattern = pattern;
            }

            @Override
            protected List<WikiHit> doInBackground() throws Exception {
                String p = pattern == null ? "" : pattern.trim();
                // A null or blank pattern falls back to "help"; for example "  " trims to "" and
                // becomes "help".
                if (p.length() == 0) p = "help";
                // The search is limited to the wiki realm of the service.
                final List<SearchHit> searchHits = tracService.search(p, Arrays.asList("wiki"));
                final ArrayList<WikiHit> results = new ArrayList<WikiHit>();
                for (SearchHit searchHit : searchHits) {
                    WikiHit hit = new WikiHit();
                    // A hit is kept only if its URL contains the help filter as a substring; a
                    // WikiHit is still created for a skipped hit but is never added.
                    if (searchHit.getUrl().contains(helpFilter)) {
                        hit.url = searchHit.getUrl();
                        hit.page = searchHit.getPage();
                        hit.match = searchHit.getMatch();
                        hit.date = searchHit.getDate().toString();
                        results.add(hit);
                    }
                }
                return results;
            }

            @Override
            protected void failed(Throwable cause) {
                super.failed(cause);
                // Reports the failure over the main frame, then clears the overlay and forgets the
                // task so the next search starts fresh.
                DialogUtils.showErrorMessage(Epos.getEpos().getViewManager().getMainFrame(), "Error while searching the help System", "An error occured while searching the help system: " + cause.getMessage());
                busyComponent.setBusy(false);
                search = null;
            }

            @Override
            protected void succeeded(List<WikiHit> result) {
                // The overlay is cleared whatever the outcome; rows are replaced only for a task
                // that was not cancelled.
                super.succeeded(result);
                busyComponent.setBusy(false);
                if (!isCancelled()) {
                    // the old selection would name rows that the clear removes
                    contentTable.clearSelection();
                    // Clear and addAll on the base list are followed by the sorted list and the
                    // table model, so the table shows exactly the new results.
                    wikiPages.clear();
                    wikiPages.addAll(result);
                    search = null;
                }
            }
        }

        /**
         * Exposes only the page name as column 0, titled "Page"; any other index throws
         * IllegalArgumentException.
         */
        class WikiTableFormat implements TableFormat<WikiHit> {

            @Override
            public int getColumnCount() {
                return 1;
            }

            @Override
            public String getColumnName(int i) {
                switch (i) {
                    case 0:
                        return "Page";
                    default:
                        throw new IllegalArgumentException();
                }
            }

            @Override
            public Object getColumnValue(WikiHit wikiHit, int i) {
                switch (i) {
                    case 0:
                        return wikiHit.page;
                    default:
                        throw new IllegalArgumentException();
                }
            }


        }

        /**
         * Ordered by URL alone, so two hits with equal URLs compare as equal in the sorted list.
         */
        class WikiHit implements Comparable<WikiHit> {
            String url;
            String match;
            String date;
            String page;

            @Override
            public int compareTo(WikiHit o) {
                return this.url.compareTo(o.url);
            }
        }
    }

}
