/*
 * Tests WizardDialog through its real Swing buttons: how pages chain, how validation enables the
 * buttons, and what show returns. Page adds its title to a list it shares with the other pages
 * each time it is displayed, counts its disposals and returns a validation message the test can
 * set. open calls show in a later event-thread task and polls until the "next" button exists.
 * find, click and sync then work on whichever JDialog is showing. click and sync go through edt,
 * so work they start on the event thread is done before the next assertion runs.
 */
package epos.ui.wizard;

import static epos.ui.Gui.edt;
import static epos.ui.Gui.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.randgestalten.bean.anotations.Property;

import epos.ui.annotations.PropertyProvider;
import epos.ui.wizard.panels.PropertyEditorWizardPanel;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class WizardDialogTest {

    /** Page that logs its display into {@link #shown}; validate gives {@link #error}. */
    static class Page extends AbstractWizardPanel {
        /**
         * All pages of one test share this list, so its order is the order in which the wizard
         * displayed them.
         */
        final List<String> shown;
        /**
         * Returned by validate. Only null lets the page pass:
         * invalidPageBlocksNextAndShowsItsMessage shows that "" and a message both keep next
         * disabled.
         */
        String error;
        /**
         * Returned by getNext. When it is null the wizard goes on to the next page in add order: A
         * points to X, which was never added, and X is followed by the added page B.
         */
        WizardPanel next;
        /**
         * Lets a test check that finishing disposes each page exactly once, including X, which was
         * reached only through getNext.
         */
        int disposed;

        Page(String title, List<String> shown) {
            super(title, title);
            this.shown = shown;
        }

        public JComponent getComponent() {
            return new JPanel();
        }

        public WizardPanel getNext() {
            return next;
        }

        public String validate() {
            return error;
        }

        public void displayed(WizardDialog wizard) {
            super.displayed(wizard);
            shown.add(getTitle());
        }

        public void dispose(WizardDialog wizard) {
            disposed++;
        }
    }

    /** Gives its settings through a private provider method. */
    @PropertyProvider(provider = "getSettings")
    static class Provider {
        private Settings getSettings() {
            return new Settings();
        }
    }

    static class Settings {
        @Property("Size")
        private int size = 1;
    }

    /** Shows the dialog on the event thread; the result arrives in the returned holder. */
    public static AtomicInteger open(final WizardDialog d) throws Exception {
        // The -1 stays until show returns. The tests read the holder only after closing the dialog
        // and calling sync.
        final AtomicInteger result = new AtomicInteger(-1);
        // show returns only once a later click closes the dialog, so running it through
        // invokeAndWait would block this thread before any button could be clicked.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                result.set(d.show("Test"));
            }
        });
        // Waits at most 200 × 50 ms, about 10 s. On timeout it returns anyway, and the first find
        // on the dialog then yields null.
        for (int i = 0; i < 200 && find("next") == null; i++) Thread.sleep(50);
        return result;
    }

    /** The component with this name in the showing dialogs. */
    public static <T extends Component> T find(String name) {
        // The equals call is made on the wanted name, so components whose name is null never
        // match.
        final Predicate<Component> named = c -> name.equals(c.getName());
        // Picks a showing JDialog that contains a matching component and then searches that window
        // again to return it. The result is null if no such dialog shows.
        Window w = window(x -> x instanceof JDialog && epos.ui.Gui.find(x, Component.class, named) != null);
        // The cast is unchecked, so the caller's target type decides; a wrong type fails with
        // ClassCastException where the result is assigned.
        return w == null ? null : (T) epos.ui.Gui.find(w, Component.class, named);
    }

    public static void click(String name) throws Exception {
        // The button is looked up on the test thread and clicked inside edt, so the click's
        // handlers have run when this returns.
        final AbstractButton b = find(name);
        edt(() -> {
            b.doClick();
            return null;
        });
    }

    public static void sync() throws Exception {
        // An empty task through edt acts as a barrier, so the value that show stored after the
        // dialog closed can be read afterwards.
        edt(() -> null);
    }

    @Test
    public void pagesRunInOrderThroughGetNextAndBack() throws Exception {
        List<String> shown = new ArrayList<String>();
        WizardDialog d = new WizardDialog(new EposWizardComponenetFactory());
        Page a = new Page("A", shown), x = new Page("X", shown), b = new Page("B", shown);
        a.next = x;
        d.add(a);
        d.add(b);
        AtomicInteger result = open(d);
        // On the first page there is nothing to go back to.
        assertFalse(find("back").isEnabled());
        // Finish is offered on the last added page only
        assertFalse(find("finish").isEnabled());
        click("next");
        click("next");
        click("back");
        click("next");
        // Trace: next from A goes to A's getNext X, next from X goes to the added page B, back
        // from B returns to X, and next from X goes to B again.
        assertEquals("[A, X, B, X, B]", shown.toString());
        assertTrue(find("finish").isEnabled());
        click("finish");
        sync();
        assertEquals(WizardDialog.FINISHED, result.get());
        assertEquals(1, a.disposed);
        assertEquals(1, x.disposed);
        assertEquals(1, b.disposed);
    }

    @Test
    public void privateProviderMethodAddsItsPage() throws Exception {
        // The provider's getSettings is private, yet the panel still reaches it and offers a
        // further PropertyEditorWizardPanel as its next page.
        WizardPanel next = new PropertyEditorWizardPanel("Options", "", new Provider()).getNext();
        assertTrue(next instanceof PropertyEditorWizardPanel);
    }

    @Test
    public void invalidPageBlocksNextAndShowsItsMessage() throws Exception {
        List<String> shown = new ArrayList<String>();
        final WizardDialog d = new WizardDialog(new EposWizardComponenetFactory());
        Page a = new Page("A", shown), b = new Page("B", shown);
        // An empty string already counts as invalid, but it leaves the message label blank.
        a.error = "";
        d.add(a);
        d.add(b);
        AtomicInteger result = open(d);
        assertFalse(find("next").isEnabled());
        a.error = "Please choose a file";
        // validate is called here on the event thread and the test waits for it, so the button
        // state and the message label are updated before the assertions.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                d.validate();
            }
        });
        assertFalse(find("next").isEnabled());
        assertEquals("Please choose a file", ((JLabel) find("message")).getText());
        a.error = null;
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                d.validate();
            }
        });
        assertTrue(find("next").isEnabled());
        // Once the page is valid, the message label is cleared to "".
        assertEquals("", ((JLabel) find("message")).getText());
        click("cancel");
        sync();
        assertEquals(WizardDialog.CANCELLED, result.get());
        // Only A was ever displayed, because cancel on the first page closes the wizard without
        // showing B.
        assertEquals("[A]", shown.toString());
    }
}
