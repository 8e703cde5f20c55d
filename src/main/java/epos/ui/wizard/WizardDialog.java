/*
 * Runs a modal wizard over the added pages. show builds the dialog, the buttons call showNext,
 * showPrevious, finish and cancel, and every page change goes through showPanel, which refreshes
 * the header, the content and the button states. Two parallel stacks record the pages left behind
 * and the added-page index current at each one, so Back restores both. Every way of closing passes
 * through close, which sets the result that the blocking show returns and disposes each page that
 * was displayed.
 */
package epos.ui.wizard;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Modal wizard. Pages run in the order they were added; a page whose getNext() gives a page
 * continues with that one, and after such a page the next added page follows. Next and Finish
 * are enabled only while the current page validates (validate() null), its message is shown at
 * the bottom.
 */
public class WizardDialog {

    /**
     * Return values of show; CANCELLED is also returned when there are no pages or the window is
     * closed.
     */
    public static final int FINISHED = 0;
    public static final int CANCELLED = 1;

    /**
     * Read in the constructor, so it must be set before a dialog is created with a null factory.
     */
    public static WizardComponenetFactory DEFAULT_COMPONENT_FACTORY;

    private static final int HEADER_WIDTH = 450;

    private final WizardComponenetFactory factory;
    private final Dimension size;
    private final List<WizardPanel> panels = new ArrayList<WizardPanel>();
    // pages shown so far; each entry remembers the index of the last added page on the way to it
    private final Stack<WizardPanel> history = new Stack<WizardPanel>();
    private final Stack<Integer> historyIndex = new Stack<Integer>();
    /**
     * A set, so a page shown several times is disposed only once, in the order pages were first
     * displayed.
     */
    private final Set<WizardPanel> displayed = new LinkedHashSet<WizardPanel>();

    private WizardPanel current;
    /**
     * Index of the last added page reached; a page that comes from getNext leaves it unchanged.
     */
    private int currentIndex = -1;
    private int result = CANCELLED;

    private JDialog dialog;
    private JPanel headerHolder;
    private JPanel contentHolder;
    private JLabel message;
    private JButton back;
    private JButton next;
    private JButton finish;
    private JButton cancel;

    public WizardDialog(WizardComponenetFactory factory) {
        this(null, factory);
    }

    public WizardDialog(Dimension size, WizardComponenetFactory factory) {
        this.size = size;
        this.factory = factory != null ? factory : DEFAULT_COMPONENT_FACTORY;
    }

    public void add(WizardPanel panel) {
        panels.add(panel);
    }

    public int show(String title) {
        return show((Component) null, title);
    }

    /**
     * Shows the dialog modally and returns FINISHED or CANCELLED once it is closed.
     */
    public int show(Component parent, String title) {
        // With no pages no dialog is built at all.
        if (panels.size() == 0) {
            return CANCELLED;
        }
        // Resetting this state lets one WizardDialog be shown more than once.
        result = CANCELLED;
        history.clear();
        historyIndex.clear();
        displayed.clear();
        Window owner = parent == null ? null
                : (parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent));
        dialog = owner != null ? new JDialog(owner, title) : new JDialog((Frame) null, title);
        dialog.setModal(true);
        dialog.setName("wizard");
        // Closing the window is routed through cancel so that displayed pages are still disposed.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
        // Must run before showPanel, which fills the holders and sets the buttons created here.
        createComponents();
        currentIndex = 0;
        showPanel(panels.get(0));
        if (size != null) {
            dialog.setSize(size);
        } else {
            dialog.pack();
            // The packed size is raised to at least 550 by 400.
            dialog.setSize(Math.max(dialog.getWidth(), 550), Math.max(dialog.getHeight(), 400));
        }
        dialog.setLocationRelativeTo(parent);
        // Blocks until close hides the modal dialog, so result has been set by the time it
        // returns.
        dialog.setVisible(true);
        return result;
    }

    private void createComponents() {
        back = createButton("< Back", "back", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showPrevious();
            }
        });
        next = createButton("Next >", "next", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showNext();
            }
        });
        finish = createButton("Finish", "finish", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                finish();
            }
        });
        cancel = createButton("Cancel", "cancel", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
        message = factory.createLabel("");
        message.setName("message");
        headerHolder = new JPanel(new BorderLayout());
        contentHolder = new JPanel(new BorderLayout());
        JComponent bottom = factory.createBottomBar(message, Box.createHorizontalGlue(),
                factory.createButtonGroup(back, next), Box.createHorizontalStrut(6), finish,
                Box.createHorizontalStrut(6), cancel);
        JPanel main = new JPanel(new BorderLayout());
        main.add(headerHolder, BorderLayout.NORTH);
        main.add(contentHolder, BorderLayout.CENTER);
        main.add(bottom, BorderLayout.SOUTH);
        main.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.setContentPane(main);
    }

    private JButton createButton(String text, String name, ActionListener listener) {
        JButton b = new JButton(text);
        b.setName(name);
        b.addActionListener(listener);
        return b;
    }

    private void showPanel(WizardPanel panel) {
        current = panel;
        displayed.add(panel);
        panel.displayed(this);
        headerHolder.removeAll();
        headerHolder.add(factory.createWizardHeader(panel.getTitle(), panel.getDescription(), HEADER_WIDTH), BorderLayout.CENTER);
        contentHolder.removeAll();
        JComponent c = panel.getComponent();
        if (c != null) {
            contentHolder.add(c, BorderLayout.CENTER);
        }
        back.setEnabled(history.size() > 0);
        validate();
        dialog.getContentPane().validate();
        dialog.getContentPane().repaint();
    }

    /**
     * Checks the current page again: shows its message and enables Next and Finish only while it
     * is valid. Finish is offered when no added page is left.
     */
    public void validate() {
        // Pages may call validate before the dialog exists or before any page is current; nothing
        // happens then.
        if (dialog == null || current == null) {
            return;
        }
        String error = current.validate();
        boolean valid = error == null;
        message.setText(error == null ? "" : error);
        next.setEnabled(valid);
        // Finish needs the last added page to have been reached. With three pages it is enabled
        // only at index 2, and that includes any page reached from there through getNext.
        finish.setEnabled(valid && currentIndex >= panels.size() - 1);
    }

    private WizardPanel successor() {
        // A page's own successor comes first and leaves currentIndex alone; otherwise the index
        // advances as a side effect, which is why callers save it beforehand.
        WizardPanel n = current.getNext();
        if (n != null) {
            return n;
        }
        if (currentIndex + 1 < panels.size()) {
            currentIndex++;
            return panels.get(currentIndex);
        }
        return null;
    }

    /**
     * Goes to the following page, or finishes when there is none. Does nothing while the current
     * page is invalid.
     */
    public void showNext() {
        if (current == null || current.validate() != null) {
            return;
        }
        // Saved before successor moves the index, so that Back can restore it. Trace: with pages A
        // and B where A.getNext() gives X, Next at A shows X with the index still 0. Next at X
        // moves to index 1 and shows B. Back from B pops index 0 and shows X again.
        int index = currentIndex;
        WizardPanel n = successor();
        if (n == null) {
            close(FINISHED);
            return;
        }
        history.push(current);
        historyIndex.push(index);
        showPanel(n);
    }

    public void showPrevious() {
        if (history.isEmpty()) {
            return;
        }
        currentIndex = historyIndex.pop();
        showPanel(history.pop());
    }

    /**
     * A page that still has its own successor is shown first, otherwise the dialog finishes.
     */
    public void finish() {
        if (current == null || current.validate() != null) {
            return;
        }
        // Unlike showNext, this never moves on to the next added page; only a page's own successor
        // delays finishing.
        WizardPanel n = current.getNext();
        if (n != null) {
            history.push(current);
            historyIndex.push(currentIndex);
            showPanel(n);
            return;
        }
        close(FINISHED);
    }

    public void cancel() {
        close(CANCELLED);
    }

    private void close(int result) {
        this.result = result;
        for (WizardPanel p : displayed) {
            p.dispose(this);
        }
        // Hiding the modal dialog is what lets show return.
        dialog.setVisible(false);
        dialog.dispose();
    }
}
