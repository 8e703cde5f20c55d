package epos.ui;

import epos.Epos;
import epos.Preferences;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

/**
 * Starts the program and drives its windows from a test thread.
 */
public class Gui {

    /**
     * Gives the program a fresh home; with configured set, the first-run and proxy wizards are
     * answered in the preferences beforehand, and the e-mail question too unless email is null.
     */
    public static File home(boolean configured, String email) throws Exception {
        // Each call makes a new folder and points the process-wide home properties at it, so this
        // must run before the program starts.
        File home = Files.createTempDirectory("epos-home").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("appcore.home", home.getPath());
        if (configured) {
            File storage = new File(home, ".epos");
            storage.mkdirs();
            Preferences.init(storage);
            Preferences.put("epos.configured", true);
            Preferences.put("epos.proxy.use", 1);
            if (email != null) Preferences.put("user.email", email);
            Preferences.save();
        }
        return home;
    }

    /** Starts the program and waits for its main window. */
    public static JFrame start(String... args) throws Exception {
        // Epos.main does not hand back the window; it is looked up by its component name until it
        // shows.
        Epos.main(args);
        waitFor("main window", () -> mainFrame() != null);
        return mainFrame();
    }

    public static JFrame mainFrame() {
        return (JFrame) window(w -> "epos.main.frame".equals(w.getName()));
    }

    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // 600 tries 50 ms apart is about 30 s. The condition runs on the event thread, so this
        // must not be called from that thread.
        for (int i = 0; i < 600; i++) {
            if (edt(() -> condition.getAsBoolean())) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public static <T> T edt(Callable<T> c) throws Exception {
        // The FutureTask keeps the result or exception; get rethrows a failure of c wrapped in an
        // ExecutionException.
        FutureTask<T> task = new FutureTask<T>(c);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /** Runs on the event thread without waiting, for steps that open modal dialogs. */
    public static void later(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    /** Performs the action later; without a source it gets no event. */
    public static void action(final Action a, final Object source) {
        later(() -> a.actionPerformed(source == null ? null : new ActionEvent(source, ActionEvent.ACTION_PERFORMED, "test")));
    }

    public static String title(Window w) {
        return w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null;
    }

    /** The first showing window that matches. */
    public static Window window(Predicate<Window> p) {
        for (Window w : Window.getWindows()) {
            // getWindows also lists windows that were disposed or never shown, so only showing
            // ones count.
            if (w.isShowing() && p.test(w)) return w;
        }
        return null;
    }

    /** Waits for a showing window that matches. */
    public static Window window(String what, Predicate<Window> p) throws Exception {
        final Window[] found = new Window[1];
        // The array lets the lambda pass the match back out.
        waitFor(what, () -> (found[0] = window(p)) != null);
        return found[0];
    }

    /** The showing dialog that has a button with this text. */
    public static Window dialogWith(String buttonText) throws Exception {
        return window("dialog with " + buttonText, w -> w instanceof Dialog && button(w, buttonText) != null);
    }

    public static Window dialog(String title) throws Exception {
        return window("dialog " + title, w -> w instanceof Dialog && title.equals(title(w)));
    }

    /** The components inside c, each followed by its own, the items of menus included. */
    public static List<Component> all(Container c) {
        List<Component> list = new ArrayList<Component>();
        // A JMenu keeps its items in its popup menu, so they are only reached through
        // getPopupMenu.
        for (Component child : c instanceof JMenu ? ((JMenu) c).getPopupMenu().getComponents() : c.getComponents()) {
            list.add(child);
            if (child instanceof Container) list.addAll(all((Container) child));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Component> List<T> findAll(Container c, Class<T> type, Predicate<? super T> p) {
        List<T> found = new ArrayList<T>();
        for (Component child : all(c)) {
            // The cast is checked by isInstance just before.
            if (type.isInstance(child) && p.test((T) child)) found.add((T) child);
        }
        return found;
    }

    /** The first component inside c of the type that matches, showing or not. */
    public static <T extends Component> T find(Container c, Class<T> type, Predicate<? super T> p) {
        List<T> found = findAll(c, type, p);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first showing component of the type. */
    public static <T extends Component> T find(Container c, Class<T> type) {
        return find(c, type, Component::isShowing);
    }

    /** The showing button with this text or name. */
    public static AbstractButton button(Container c, String text) {
        // Matches on the name as well, for buttons whose text is not set; every component is
        // searched and the showing check comes last.
        return find(c, AbstractButton.class, b -> b.isShowing() && (text.equals(b.getText()) || text.equals(b.getName())));
    }

    /** Clicks the button with this text in the dialog showing it and waits for the click. */
    public static void click(String text) throws Exception {
        final AbstractButton b = button(dialogWith(text), text);
        waitFor(text + " enabled", () -> b.isEnabled());
        later(() -> b.doClick());
        // Does not sync with the event thread; the pause gives the click time to run.
        Thread.sleep(200);
    }

    /** Clicks later, so a modal dialog the click opens does not block the test, and syncs. */
    public static void click(final AbstractButton b) throws Exception {
        // Fails on a missing button here instead of on a null inside the event thread.
        if (b == null) throw new AssertionError();
        later(() -> b.doClick());
        // Returns once the queued click has run; a modal dialog opened by the click runs its own
        // event loop, which still handles this call.
        edt(() -> null);
    }

    /** Answers the next file chooser with the file. */
    public static void choose(final File file) throws Exception {
        final Window w = window("file chooser", x -> find(x, JFileChooser.class) != null);
        final JFileChooser chooser = edt(() -> find(w, JFileChooser.class));
        later(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }
}
