/*
 * Builds a component that shows one line at a time from a text resource, in a dark rounded frame
 * over a gradient background and a centred picture. getComponent reads the lines once, loads the
 * picture, lays out the text and starts a fade-in on the first resize. Two animators share the
 * painting state: this class is the timing target of the fade-in and sets both alphas, while
 * nextAni fades the frame out, switches to the next line and fades it back. A click on the
 * background or the text starts nextAni only when neither animator is running.
 */
package epos.ui;

import com.bric.swing.FixedWidthTextArea;
import com.explodingpixels.painter.GradientPainter;

import epos.ui.util.ComponentUtils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;

public class Chuck implements TimingTarget {

    
    private List<String> chucks;
    private FixedWidthTextArea text;
    /**
     * Opacity of the picture. Only the fade-in changes it, so it stays at its final value
     * afterwards.
     */
    private float alpha = 0f;
    /**
     * Opacity of the frame and the text, driven by both animators.
     */
    private float nextAlpha = 0f;
    private Animator ani, nextAni;
    private Background bg;
    /**
     * Set on the first resize so the fade-in starts only once, after the component has a size.
     */
    boolean init = false;
    /**
     * Index into chucks of the line currently shown.
     */
    private int joke = 0;
    
    private BufferedImage chucky;
    
    public Chuck() {
        // An 800 ms fade-in after a 500 ms delay, easing in over the first 40% and out over the
        // last 30%.
        ani = new Animator(800, this);
        ani.setAcceleration(.4f);
        ani.setDeceleration(.3f);
        ani.setStartDelay(500);
        // The line-swap animation, 500 ms per pass.
        nextAni = new Animator(500, new TimingTarget() {
            public void timingEvent(float fraction) {
                // Changes only the frame alpha; the picture keeps its opacity during a swap.
                nextAlpha = fraction;
                bg.repaint();
            }
            // Runs between the two passes, when fraction is 0 and the frame and text are
            // invisible, so the text changes out of view. The index wraps after the last line:
            // with 5 lines, index 4 goes to 0.
            public void repeat() {
                joke++;
                if (joke >= chucks.size())
                    joke = 0;
                text.setText(chucks.get(joke));
                text.setDocument(text.getDocument());
                // Revalidating lets the layout resize the text and its frame for the new line's
                // length.
                text.revalidate();
                bg.revalidate();
            }
            public void end() {
            }
            public void begin() {
            }
        });
        nextAni.setAcceleration(.4f);
        nextAni.setDeceleration(.3f);
        // Starting at fraction 1 and running backward fades the frame out first. REVERSE over two
        // cycles then fades it back in.
        nextAni.setStartFraction(1f);
        nextAni.setStartDirection(Animator.Direction.BACKWARD);
        nextAni.setRepeatBehavior(Animator.RepeatBehavior.REVERSE);
        nextAni.setRepeatCount(2);
    }
    
    public JComponent getComponent() {
        // The lines are read once per instance, and later calls reuse them.
        if (chucks == null)
            readChucks();
        
        
        // If the read fails, chucky stays null and paint skips the picture.
        try {
            chucky = ImageIO.read(getClass().getResource("/epos/ui/resources/chuck.png"));
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        
        // bg must exist before either animator fires, because both timing targets repaint it.
        bg = new Background();
        // Picks a random start index; an empty list makes get() throw.
        joke = (int) (Math.random()*chucks.size());
        text = new FixedWidthTextArea(chucks.get(joke), 350);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setEditable(false);
        text.setForeground(SystemColor.textText);
        text.setFont(ComponentUtils.DEFAULT_TEXT_FONT.deriveFont(Font.BOLD, 17f));
        text.setOpaque(false);
        // A disabled area takes no focus, and its text is drawn in the disabled colour, which is
        // set to white on the next line.
        text.setEnabled(false);
        text.setDisabledTextColor(Color.white);
        BoxLayout layout = new BoxLayout(bg, BoxLayout.Y_AXIS);
        bg.setLayout(layout);
        // The 100 pixel strut and the glue push the text toward the bottom, leaving a 20 pixel
        // strut below it.
        bg.add(Box.createVerticalStrut(100));
        bg.add(Box.createVerticalGlue());
        bg.add(text);
        bg.add(Box.createVerticalStrut(20));
        bg.addComponentListener(new ComponentListener() {

            public void componentShown(ComponentEvent e) {
            }
            // The first resize means the component has been laid out, so the fade-in starts once
            // it is on screen.
            public void componentResized(ComponentEvent e) {
                if (!init) {
                    ani.start();
                    init = true;
                }
            }
            public void componentMoved(ComponentEvent e) {
            }
            public void componentHidden(ComponentEvent e) {
            }
            
        });
        
        MouseAdapter nextAdapter = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicks are ignored while the fade-in or a swap is running, so swaps never
                // overlap.
                if (!nextAni.isRunning() && !ani.isRunning()) {
                    // The same settings as in the constructor are applied again before each start.
                    nextAni.setStartFraction(1f);
                    nextAni.setStartDirection(Animator.Direction.BACKWARD);
                    nextAni.setRepeatBehavior(Animator.RepeatBehavior.REVERSE);
                    nextAni.setRepeatCount(2);
                    nextAni.start();
                }
            }
            
        };
        bg.addMouseListener(nextAdapter);
        text.addMouseListener(nextAdapter);
        
        return bg;
    }
    
    /**
     * Stores one list entry per line, blank lines included. If opening the stream fails, chucks
     * stays null; a later read error leaves the lines read so far.
     */
    private void readChucks() {
        URL chuck = getClass().getResource("/epos/ui/resources/chuck.txt");
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(chuck.openStream()));
            chucks = new ArrayList<String>();
            String line = reader.readLine();
            while (line != null) {
                chucks.add(line);
                line =reader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Paints in layers on a copy of g: the gradient, the picture at alpha, a translucent rounded
     * frame around the text at nextAlpha, then the children under the same composite, so the text
     * fades together with its frame.
     */
    class Background extends JComponent {

        private GradientPainter painter = new GradientPainter(Color.decode("#838383"), Color.decode("#d2d2d2"));
        
        public void paint(Graphics g) {
            Graphics2D g2 = (Graphics2D)g.create();
            
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            painter.paint(g2, this, getWidth(), getHeight());
            
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            if (chucky != null)
                g2.drawImage(chucky, getWidth()/2-chucky.getWidth()/2,getHeight()/2-chucky.getHeight()/2,null);
            
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, nextAlpha));
            g2.setColor(Color.black);
            
            // The frame extends 10 pixels past the text on each side: text at (125,150) sized
            // 350x60 gives a frame at (115,140) sized 370x80.
            int x = text.getX() - 10;
            int y = text.getY() - 10;
            int w = text.getWidth() + 20;
            int h = text.getHeight() + 20;
            
            // The colour's own alpha of 150 is further scaled by nextAlpha from the composite.
            g2.setColor(new Color(0,0,0,150));
            g2.fillRoundRect(x, y, w, h, 10, 10);
            g2.setColor(Color.white);
            g2.setStroke(new BasicStroke(4f));
            g2.drawRoundRect(x, y, w, h, 10, 10);
            
            
            
            super.paint(g2);
            
            // Only the copy is disposed, so the caller's g keeps its settings.
            g2.dispose();
        }
    }
    
    /**
     * Opens a fixed 600x370 dialog centred on the screen. JDialog is modeless by default, so show
     * returns at once.
     */
    public static void show() {
        Chuck chuck = new Chuck();
        JDialog dialog = new JDialog();
        dialog.setContentPane(chuck.getComponent());
        dialog.setSize(600,370);
        dialog.setResizable(false);
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }
    
    /**
     * Standalone launcher in a frame that exits the program when closed.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Chuck chuck = new Chuck();
        frame.setContentPane(chuck.getComponent());
        frame.setSize(600,370);
        frame.setVisible(true);
    }

    public void begin() {
    }

    public void end() {
    }

    public void repeat() {
    }

    /**
     * Fade-in callback that raises the picture and the frame together from 0 to 1.
     */
    public void timingEvent(float fraction) {
        alpha = fraction;
        nextAlpha = fraction;
        bg.repaint();
    }
    
    
}
