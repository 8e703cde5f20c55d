package epos.ui.huds;

import epos.ui.view.ApplicationContainer;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.jdesktop.application.Application;

/**
 * The HudFactory creates Heads Up Display dialogs for applications and components.
 */
public class HudFactory {

    /**
     * Shared by all HUDs for reporting failures to create a window or to save or restore its
     * session.
     */
    private static Logger log =  Logger.getLogger(HudFactory.class);


    /**
     * creates an Heads up Display to display an application container
     *
     * @param title   The title of the HUD
     * @param app     the application container to be displayed in the heads up display.
     * @param aWindow the parent frame. Can be null...
     * @return the JDialog object of the newly created HUD, or null if it could not be created.
     */
    public static JDialog createHUD(final String title, final ApplicationContainer app, final JFrame aWindow) {
        // Off the event dispatch thread, the method re-runs itself there and waits. The
        // one-element array carries the result out of the anonymous class. Any failure is logged
        // and null is returned.
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                final JDialog[] d = new JDialog[1];
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        d[0] = HudFactory.createHUD(title,app,aWindow);
                    }
                });
                return d[0];
            } catch (Exception e) {
                log.error("Error while creating HUD application window : " + e.getMessage(),e);
            }
            return null;
        }
        // The dialog is returned hidden; the caller makes it visible.
        final JDialog dialog = createDialog(title, aWindow, app);


        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // The session file is named after the dialog name, which is its title: "Tree"
                // gives "Tree.session.xml". HUDs with the same title share state.
                String filename = sessionFilename(dialog);
                try {
                    Application.getInstance().getContext().getSessionStorage().save(dialog,filename);
                } catch (IOException ee) {
                    log.warn("Unable to store session state");
                }
                // Closing the HUD also disposes the hosted application.
                app.getApplication().dispose();
            }
        });
        String filename = sessionFilename(dialog);
        try {
            // Runs after pack, so saved bounds replace the packed size.
            Application.getInstance().getContext().getSessionStorage().restore(dialog,filename);
        } catch (IOException e) {
            log.warn("Unable to restore session state");
        }

        return dialog;
    }

    /**
     * creates and shows an Heads up Display containing the given component
     *
     * @param parentComponent a component whose frame becomes the parent of the HUD
     * @param title           The title of the HUD
     * @param component       the component to be displayed
     * @return the JDialog object of the newly created HUD, or null if called outside the event dispatch thread.
     */
    public static JDialog showHUD(final JComponent parentComponent, final String title, final JComponent component) {
        // Off the event dispatch thread, the call is only scheduled; the caller gets null and
        // never sees the dialog.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    HudFactory.showHUD(parentComponent, title, component);
                }
            });
            return null;
        }
        // Without a JFrame ancestor the parent stays null and the dialog has no owner.
        JFrame parent = null;
        try {
            parent = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, parentComponent);
        } catch (Exception e) {
            // ignore
        }
        final JDialog dialog = createDialog(title, parent, component);

        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                String filename = sessionFilename(dialog);
                try {
                    Application.getInstance().getContext().getSessionStorage().save(dialog,filename);
                } catch (IOException ee) {
                    log.warn("Unable to store session state");
                }
            }
        });
        String filename = sessionFilename(dialog);
        try {
            Application.getInstance().getContext().getSessionStorage().restore(dialog,filename);
        } catch (IOException e) {
            log.warn("Unable to restore session state");
        }

        dialog.setVisible(true);
        return dialog;
    }

    private static JDialog createDialog(String title, JFrame parent, JComponent content) {
        final JDialog dialog = new JDialog(parent, title, false);
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(content, BorderLayout.CENTER);
        dialog.setName(title);
        // Dispose on close is what fires windowClosed, which saves the session state.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        return dialog;
    }

    /**
     * Null window or name gives a null file name.
     */
    private static String sessionFilename(Window window) {
        if (window == null) return null;
        final String name = window.getName();
        return (name == null) ? null : name + ".session.xml";
    }


}
