/*
 * Panel that shows a license text resource over a dimmed background image and scrolls it upward
 * with a timing animator. The constructor puts the text in a transparent, read-only editor inside
 * a viewport and offsets it downward so it starts out of view. start animates the viewport's view
 * position through the text, and stop halts it. The background image is loaded on first paint.
 */
package epos.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JViewport;

import org.apache.log4j.Logger;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.interpolation.PropertySetter;

/**
 * Pretty simple about dialog
 */
class AboutPanel extends JPanel {

    protected Logger log = Logger.getLogger(getClass());
    
    protected Image image;
    
    protected URL license;
    
    protected Color alpha1, alpha2;

    private Animator ani;
    
    private JViewport viewport;
    
    public AboutPanel() {
        license = getClass().getResource("/META-INF/License.txt");
        alpha1 = new Color(150, 150, 150, 150);
        alpha2 = new Color(150, 150, 150, 150);
        setLayout(new BorderLayout());
        viewport = new JViewport();
        viewport.setOpaque(false);
        try {
            JEditorPane editor = new JEditorPane(license);
            editor.setOpaque(false);
            editor.setEditable(false);
            editor.setFont(Font.decode("Arial-10-PLAIN"));
            viewport.add(editor);
            add(viewport, BorderLayout.CENTER);
            // A negative y view position shifts the text down: with -350 its first line sits 350
            // pixels below the top of the viewport, so in a short panel it starts hidden.
            viewport.setViewPosition(new Point(0,-350));
        } catch (IOException e) {
        }
    }
    
    public void start() {
        if (ani != null)
            ani.stop();
        // Runs for 100 seconds from y=-350 to the viewport's preferred height, which scrolls the
        // text up until its end leaves the top. Any earlier animator is stopped first so two never
        // drive the viewport at once.
        ani = PropertySetter.createAnimator(100000, viewport, "viewPosition", new Point(0,-350), new Point(0,viewport.getPreferredSize().height));
        ani.start();
    }
    
    public void stop() {
        if (ani != null) {
            if (ani.isRunning())
                ani.stop();
            // Dropping the reference makes stop safe to call repeatedly and lets start build a
            // fresh animator.
            ani = null;
        }
    }
    
    
    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        
        // While image is null, every paint tries loadImage again, including after a failed read.
        if (image == null)
            loadImage();
        
        Graphics2D g2d = (Graphics2D)g;
        if (image != null) {
            g2d.drawImage(image, 0, 0, this);
            // A translucent grey layer over the visible area dims the image so the text stays
            // readable. It is drawn only when an image exists.
            g2d.setColor(new Color(150,150,150,150));
            g2d.fill(getVisibleRect());
        }
    }
    
    protected void loadImage() {
        try {
           image = ImageIO.read(getClass().getResource("/epos/resources/Screener.png"));
        } catch (IOException e) {
            log.error("Unable to load backgound image for about dialog !");
        }
    }
}
