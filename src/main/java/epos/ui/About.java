/*
 * Shows a fixed-size window, centred on the screen, with a scrolling acknowledgements panel and a
 * bottom toolbar holding two actions and the application version. init builds the layout, and a
 * window listener starts the panel's scrolling when the window opens and stops it on close. The
 * toolbar buttons come from the application framework's action map, which collects the @Action
 * methods of this object. The Plugins action replaces the centre panel with the plugin list.
 */
package epos.ui;

import epos.Epos;
import epos.ui.util.BrowserUtils;
import epos.ui.util.ComponentUtils;
import epos.ui.view.Toolbar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Action;

/**
 * Simple about dialog
 *
 */
public class About extends JFrame {
    
    private AcknoPanel center;
    
    private JComponent pluginsList;
    
    private JComponent contentPane;

    
    public About() {
        super("About Epos");
        init();
    }
    
    protected void init() {
        setLayout(new BorderLayout());
        center = new AcknoPanel();
        pluginsList = new PluginListPanel();
        
        // Keys in this map are the name values of the @Action annotations below, so renaming one
        // breaks the lookups on the next line.
        ActionMap actions = Applications.getActions(this);
        
        // The group holds the two action buttons on the left, and the flexible gap pushes the
        // version label, added next, to the right end.
        Toolbar.Builder builder = Applications.buildToolbar().createGroup().add(actions.get("Open Browser")).add(actions.get("Plugins")).closeGroup().addFlexibleGap();
        
        JComponent bottomBar = builder.add(ComponentUtils.createLabel(Epos.getEpos().getVersion())).getComponent();
        
        // The panel is also kept in a field so pluginVersions can revalidate and repaint it after
        // swapping the centre component.
        setContentPane(contentPane = new JPanel(new BorderLayout()));
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(bottomBar, BorderLayout.SOUTH);
        
        setSize(500,300);
        setResizable(false);
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres on the primary screen: on a 1920x1080 screen the 500x300 window is placed at
        // (960-250, 540-150) = (710, 390).
        Point pos = new Point(d.width/2 - getWidth()/2, d.height/2 - getHeight()/2);
        setLocation(pos);
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowOpened(WindowEvent e) {
                center.start();
            }
            
            @Override
            public void windowClosing(WindowEvent e) {
                center.stop();
                // The listener removes itself after stopping the animation, so this handler does
                // not run again for this window once center has been cleared.
                center = null;
                removeWindowListener(this);
            }
            
            
            
            
        });
    }
    
    @Action(name="Open Browser")
    public void openBrowser() {
        BrowserUtils.openBrowser(Epos.getEpos().getWebURL());
    }
    
    
    @Action(name="Plugins")
    public void pluginVersions() {
        // Swaps the centre component in place, and the change shows only after the revalidate and
        // repaint below. The removed panel's animation keeps running until the window closes.
        getContentPane().remove(center);
        getContentPane().add(pluginsList, BorderLayout.CENTER);
        contentPane.revalidate();
        contentPane.repaint();
    }
    
    
    /**
     * Standalone launcher that builds and shows the window on the Swing event thread.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new About().setVisible(true);
            }
        });
        
    }
    
    
}
