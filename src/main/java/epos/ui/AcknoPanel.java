/*
 * Panel that scrolls an acknowledgements text resource upward over a black background with an
 * image, using a timing animator. The constructor puts the text in a transparent, read-only editor
 * with white text in a bundled TrueType font, inside a viewport, and offsets it so it starts below
 * view. About creates this panel, calls start when its window opens and stop when it closes. The
 * image is loaded on first paint.
 */
package epos.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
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
 * Transparent acknowledgements dialog, that moves the text with an animator
 *
 */
class AcknoPanel extends JPanel{

    protected Logger log = Logger.getLogger(getClass());
    
    protected Image image;
    
    protected URL license;
    
    protected Color alpha1, alpha2;

    private Animator ani;
    
    private JViewport viewport;
    
    public AcknoPanel() {
        license = getClass().getResource("/META-INF/acknowledgements.txt");
        alpha1 = new Color(150, 150, 150, 150);
        alpha2 = new Color(150, 150, 150, 150);
        setLayout(new BorderLayout());
        viewport = new JViewport();
        viewport.setOpaque(false);
        try {
            JEditorPane editor = new JEditorPane(license);
            editor.setOpaque(false);
            editor.setEditable(false);
            // White text is needed because paintComponent fills the whole panel black.
            editor.setForeground(Color.WHITE);
            
            Font font;
            try {
                // createFont's FontFormatException is handled just below and leaves the editor's
                // default font. Its IOException goes to the outer catch, which skips adding the
                // viewport to the panel.
                font = Font.createFont(Font.TRUETYPE_FONT, getClass().getResourceAsStream("/epos/ui/resources/c64.ttf"));
                // A font from createFont has size 1, so deriveFont is what sets the 12 point size.
                font = font.deriveFont(12F);
                editor.setFont(font);
            } catch (FontFormatException e) {
                e.printStackTrace();
            }
            
            viewport.add(editor);
            add(viewport, BorderLayout.CENTER);
            // With y=-350 the first line sits 350 pixels below the viewport's top, so the text
            // starts out of view in the 300 pixel high About window.
            viewport.setViewPosition(new Point(0,-350));
        } catch (IOException e) {
        }
    }
    
    public void start() {
        if (ani != null)
            ani.stop();
        // Same scroll as the license panel but over 30 seconds: from y=-350 to the viewport's
        // preferred height, so a longer text scrolls faster. A running animator is stopped first
        // so two never move the viewport.
        ani = PropertySetter.createAnimator(30000, viewport, "viewPosition", new Point(0,-350), new Point(0,viewport.getPreferredSize().height));
        ani.start();
    }
    
    /**
     * Safe to call repeatedly or before start: a null animator is skipped, and clearing it lets
     * start build a new one.
     */
    public void stop() {
        if (ani != null) {
            if (ani.isRunning())
                ani.stop();
            ani = null;
        }
    }
    
    
    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        
        Graphics2D g2d = (Graphics2D)g;
        // The black fill goes down before the image, so anything the image does not cover,
        // including the top 20 pixels, stays black.
        g2d.setColor(Color.BLACK);
        g2d.fillRect(0,0,getWidth(), getHeight());
        
        if (image == null)
            loadImage();
        
        if (image != null) {
            // The image is drawn 20 pixels below the top edge at its natural size.
            g2d.drawImage(image, 0, 20, this);
            
        }
    }
    
    protected void loadImage() {
        try {
           image = ImageIO.read(getClass().getResource("/epos/ui/resources/commando.gif"));
        } catch (IOException e) {
            log.error("Unable to load backgound image for about dialog !");
        }
    }
}
