package epos.ui.wizard;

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

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Drives the running program's windows from a test thread.
 */
public class Gui {

    /**
     * Starts the program with its window in a fresh home; with configured set, the first-run and
     * proxy wizards are answered in the preferences beforehand.
     */
    public static JFrame start(boolean configured, String... args) throws Exception {
        File home = Files.createTempDirectory("epos-h4").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("appcore.home", home.getPath());
        if (configured) {
            File storage = new File(home, ".epos");
            storage.mkdirs();
            Preferences.init(storage);
            Preferences.put("epos.configured", true);
            Preferences.put("epos.proxy.use", 1);
            Preferences.put("user.email", "a@localhost");
            Preferences.save();
        }
        if (!configured) {
            // the start waits for the wizards the test answers
            new Thread(() -> Epos.main(args)).start();
            return null;
        }
        Epos.main(args);
        waitFor("main window", () -> mainFrame() != null);
        return mainFrame();
    }

    public static JFrame mainFrame() {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && "epos.main.frame".equals(w.getName())) return (JFrame) w;
        }
        return null;
    }

    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (edt(() -> condition.getAsBoolean())) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public static <T> T edt(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<T>(c);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /** Runs on the event thread without waiting, for steps that open modal dialogs. */
    public static void later(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    public static void action(final Action a, final Object source) {
        later(() -> a.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, "test")));
    }

    public static String title(Window w) {
        return w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null;
    }

    /** The showing dialog that has a button with this text. */
    public static Window dialogWith(String buttonText) throws Exception {
        final Window[] found = new Window[1];
        waitFor("dialog with " + buttonText, () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && button(w, buttonText) != null) {
                    found[0] = w;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    public static Window dialog(String title) throws Exception {
        final Window[] found = new Window[1];
        waitFor("dialog " + title, () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && title.equals(title(w))) {
                    found[0] = w;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    public static List<Component> all(Container c) {
        List<Component> list = new ArrayList<Component>();
        for (Component child : c.getComponents()) {
            list.add(child);
            if (child instanceof Container) list.addAll(all((Container) child));
        }
        return list;
    }

    public static <T extends Component> T find(Container c, Class<T> type) {
        for (Component child : all(c)) {
            if (type.isInstance(child) && child.isShowing()) return type.cast(child);
        }
        return null;
    }

    public static AbstractButton button(Container c, String text) {
        for (Component child : all(c)) {
            if (child instanceof AbstractButton && child.isShowing() && text.equals(((AbstractButton) child).getText()))
                return (AbstractButton) child;
        }
        return null;
    }

    /** Clicks the button with this text in the dialog showing it and waits for the click. */
    public static void click(String text) throws Exception {
        final AbstractButton b = button(dialogWith(text), text);
        waitFor(text + " enabled", () -> b.isEnabled());
        later(() -> b.doClick());
        Thread.sleep(200);
    }

    /** Answers the next file chooser with the file. */
    public static void choose(final File file) throws Exception {
        final JFileChooser[] found = new JFileChooser[1];
        waitFor("file chooser", () -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && find(w, JFileChooser.class) != null) {
                    found[0] = find(w, JFileChooser.class);
                    return true;
                }
            }
            return false;
        });
        later(() -> {
            found[0].setSelectedFile(file);
            found[0].approveSelection();
        });
    }
}
