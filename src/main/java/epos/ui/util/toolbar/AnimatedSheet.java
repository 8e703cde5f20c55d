package epos.ui.util.toolbar;

import epos.ui.util.components.MockComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;

/**
 * The AnimatedSheet component shows an interruption dialog that slides
 * out below a component of a window.
 * <p/>
 * To use the Animated Sheet:
 * <ol>
 * <li>
 * Create an AnimatedSheet, by passing the parent component in its
 * constructor. The parent component must be contained in a JFrame,
 * JDialog or JWindow.
 * </li>
 * <li>
 * Create a GUI and add it to the content pane of the animated sheet.
 * </li>
 * <li>
 * Call the setVisible(boolean) method with true as the argument to display the
 * AnimatedSheet, and with false to slide it back in.
 * </li>
 * </ol>
 * <p/>
 * Similar to the JDialog methods, animSheet.setVisible(false) only hides the
 * dialog, it is not disposed.
 *
 */
@SuppressWarnings("serial")
class AnimatedSheet extends JComponent implements TimingTarget {

    /**
     * Color for the outer border of the dialog sheet
     */
    private static Color BORDER_COLOR = Color.decode("#5D5D5D");


    /**
     * Checked once at class load. Only used to enable the dark shadow for windows with the brush
     * metal look.
     */
    private static final boolean isMac =
            (System.getProperty("os.name").toLowerCase().indexOf("mac") != -1);



    private JComponent parent;


    private JRootPane content;

    /**
     * The animator used to make the sheet drop out and in.
     */
    private Animator animator;


    /**
     * The maximum/final height of the sheet will reach, in pixels.
     */
    private int sheetHeight;

    /**
     * The current visible height of the sheet, in pixels.
     */
    private int currentHeight;

    private Window parentFrame;
    private SheetWindowListener toolbarResizeListener;

    private Shadow topShadow;
    private BufferedImage shadow;
    private BufferedImage image;

    private boolean drawHeaderLine = true;
    private Color headerLineColor = Color.black;

    /**
     * Tracks whether the sheet has been added to the layered pane
     * since it was last hidden.
     */
    private boolean initialized = false;

    private JComponent mouseCover;

    /**
     * The window's layered pane the sheet is added to.
     */
    private JLayeredPane layeredPane;

    /**
     * The window's GlassPane; its bounds are covered by the mouse cover.
     */
    private Component glassPane;


    /**
     * The parent must already sit inside a window when this runs, otherwise it throws. glassPane
     * and layeredPane are only set for JFrame, JDialog or JWindow ancestors; any other window
     * leaves them null.
     */
    public AnimatedSheet(JComponent parent) {
        if (parent == null) {
            throw new NullPointerException(
                    "Null parent component not permitted");
        }
        this.parent = parent;
        content = new JRootPane();

        parentFrame = SwingUtilities.getWindowAncestor(parent);
        if (parentFrame == null) {
            throw new NullPointerException("Parent Frame can not be null!");
        }
        if (parentFrame instanceof JFrame) {
            glassPane = ((JFrame) parentFrame).getGlassPane();
            layeredPane = ((JFrame) parentFrame).getLayeredPane();
        } else if (parentFrame instanceof JDialog) {
            glassPane = ((JDialog) parentFrame).getGlassPane();
            layeredPane = ((JDialog) parentFrame).getLayeredPane();
        } else if (parentFrame instanceof JWindow) {
            glassPane = ((JWindow) parentFrame).getGlassPane();
            layeredPane = ((JWindow) parentFrame).getLayeredPane();
        }

        JPanel contentPane = new JPanel(new BorderLayout(0, 0));
        contentPane.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        content.setContentPane(contentPane);
    }

    public AnimatedSheet(JFrame parent) {
        // Using the glass pane as parent makes reposition use an offset of 0, so the sheet drops
        // from the top of the window.
        this((JComponent) parent.getGlassPane());
    }

    public AnimatedSheet(JDialog parent) {
        this((JComponent) parent.getGlassPane());
    }

    public AnimatedSheet(JWindow parent) {
        this((JComponent) parent.getGlassPane());
    }

    public Container getContentPane() {
        return content.getContentPane();
    }

    public void setDefaultButton(JButton button) {
        content.setDefaultButton(button);
    }

    protected void paintComponent(Graphics g) {

        super.paintComponent(g);

        // While animating, the real content is hidden and a snapshot image is drawn, clipped to
        // the current height. The bottom rows of the image are shown first, so the sheet appears
        // to slide down. The snapshot and its shadow are built on the first animated paint and
        // kept, so later content changes do not show up in the animation.
        if (getAnimator().isRunning()) {
            Graphics2D g2 = (Graphics2D) g;

            if (image == null) {
                image = new MockComponent(content).getBufferedImage();

                ShadowProvider shadowProvider = new ShadowProvider(image);
                shadowProvider.setDistance(1);
                shadowProvider.setShadowSize(8);
                shadowProvider.setShadowOpacity(0.7f);

                shadow = shadowProvider.getShadow();
            }

            int sX = getWidth() / 2 - shadow.getWidth() / 2 + 1;
            g2.drawImage(shadow, sX, getCurrentHeight() - content.getHeight(), null);
            g2.drawImage(image, content.getX(), 0, content.getX() + image.getWidth(), getCurrentHeight(), 0, image.getHeight() - getCurrentHeight(), image.getWidth(), image.getHeight(), null);
        }
    }

    public void paint(Graphics g) {
        // shadow is only created in paintComponent during animation. If paint runs before any
        // animation frame, shadow is still null and this line throws.
        if (!getAnimator().isRunning()) {
            int sX = getWidth() / 2 - shadow.getWidth() / 2 + 1;
            g.drawImage(shadow, sX, 0, null);
        }

        super.paint(g);
        topShadow.paintShadow(g);

        if (drawHeaderLine) {
            g.setColor(getHeaderLineColor());
            g.drawLine(content.getX() - 2, 0, content.getX() + content.getWidth() + 1, 0);
        }
    }

    public void begin() {
        content.setVisible(false);

        repaint();
    }

    public void end() {
        // Called when the animator finishes. The real content is shown only when the sheet ended
        // opened. On close, the sheet is detached from the layered pane and its resize listener is
        // removed, so the next setVisible(true) builds everything again.
        content.setVisible(visibility);

        if (!visibility) {
            super.setVisible(false);
            firePropertyChange("visible", true, false);

            if (layeredPane != null) {
                layeredPane.remove(this);
                layeredPane.remove(mouseCover);
                layeredPane.repaint();

                parent.removeComponentListener(toolbarResizeListener);

                removeAll();
                initialized = false;
            }
        }
    }

    public void repeat() {
    }

    public void timingEvent(float fraction) {
        // Example: with sheetHeight 200 and fraction 0.25, currentHeight is 50.
        setCurrentHeight((int) (fraction * sheetHeight));
        repaint();
    }

    private boolean visibility;

    public void setVisible(boolean visible) {
        // A running animation is stopped first, so reversing direction mid-slide restarts cleanly.
        // A hide stopped this way detaches the sheet, and the setup below attaches it again.
        if (animator != null && animator.isRunning()) animator.stop();

        // Setup runs only on the first show after a hide. sheetHeight is captured here, so content
        // whose size changes while shown keeps the old animation height.
        if (visible && !initialized) {
            toolbarResizeListener = new SheetWindowListener();
            parent.addComponentListener(toolbarResizeListener);

            // fall back to the preferred size if the content has no size yet
            if (content.getWidth() == 0 || content.getHeight() == 0) {
                // The preferred size is used when the content has not been laid out yet, since a
                // zero height would make the animation show nothing.
                content.setSize(content.getPreferredSize());
            }

            sheetHeight = content.getHeight();

            setBorder(null);
            setLayout(null);
            add(content);
            content.setVisible(false);

            // The empty mouse listener makes this cover consume mouse events, which blocks clicks
            // on the window beneath the sheet. It is placed on the same modal layer behind the
            // sheet.
            mouseCover = new JComponent() {
            };
            mouseCover.addMouseListener(new MouseAdapter() {
            });

            layeredPane.add(mouseCover);
            layeredPane.add(this);

            layeredPane.setLayer(mouseCover,
                    JLayeredPane.MODAL_LAYER.intValue(), -1);
            layeredPane.setLayer(this,
                    JLayeredPane.MODAL_LAYER.intValue(), 0);

            toolbarResizeListener.reposition();
            layeredPane.revalidate();

            // The default animator runs for 400 ms. An animator set earlier through setAnimator is
            // kept.
            if (animator == null) {
                setAnimator(new Animator(400));
                getAnimator().setAcceleration(0.3f);
                getAnimator().setDeceleration(0.6f);
            }

            topShadow = new Shadow(10);

            initialized = true;
        }

        toolbarResizeListener.reposition();

        // The component stays visible during a hide until end() runs.
        visibility = visible;
        super.setVisible(true);

        if (this.visibility) {
            // A show starts from closed, also after a hide left the start fraction at 1.0.
            getAnimator().setStartFraction(0.0f);
            getAnimator().setStartDirection(Animator.Direction.FORWARD);
        } else {
            // A hide starts from fully open and runs backward down to 0.
            getAnimator().setStartFraction(1.0f);
            getAnimator().setStartDirection(Animator.Direction.BACKWARD);
        }

        getAnimator().start();
    }

    public void setHeadLineEnabled(boolean drawHeaderLine) {
        this.drawHeaderLine = drawHeaderLine;
    }

    public boolean isHeadLineEnabled() {
        return drawHeaderLine;
    }

    public void setHeaderLineColor(Color headerLineColor) {
        this.headerLineColor = headerLineColor;
    }

    public Color getHeaderLineColor() {
        return headerLineColor;
    }

    /**
     * The sheet registers itself as a target. Setting a new animator does not remove the sheet
     * from the previous one.
     */
    public void setAnimator(Animator animator) {
        this.animator = animator;
        this.animator.addTarget(this);
    }

    public Animator getAnimator() {
        return animator;
    }

    public void setCurrentHeight(int currentHeight) {
        int oldHeight = this.currentHeight;
        this.currentHeight = currentHeight;
        firePropertyChange("currentHeight", oldHeight, currentHeight);
    }

    public int getCurrentHeight() {
        return currentHeight;
    }

    class SheetWindowListener extends ComponentAdapter {
        public void componentResized(ComponentEvent e) {
            reposition();
        }

        public void reposition() {
            mouseCover.setBounds(glassPane.getBounds());

            Point pos = new Point(parent.getLocation());
            pos = SwingUtilities.convertPoint(parent.getParent(), pos, glassPane);

            int parent_offset = parent.getHeight();
            if (glassPane == parent) {
                parent_offset = 0;
            }

            // The sheet covers the window width and starts just below the parent, or at the top
            // when the parent is the glass pane. The content is centred horizontally; for example,
            // with a frame 800 wide and content 300 wide, content x is 250.
            Rectangle bounds = new Rectangle(0,
                    pos.y + parent_offset,
                    parentFrame.getWidth(), parentFrame.getHeight());

            setBounds(bounds);

            Rectangle optionsBounds =
                    new Rectangle(parentFrame.getWidth() / 2 - content.getWidth() / 2,
                            0, content.getWidth(), content.getHeight());
            content.setBounds(optionsBounds);
        }
    }


    class Shadow {
        private int height;
        private Boolean dark = null;

        Shadow(int height) {
            this.height = height;
        }

        boolean isDark() {
            if (!isMac) return false;
            // The result is cached on first use, because the look of the window is not expected to
            // change.
            if (dark != null) return dark.booleanValue();

            for (Window w = parentFrame; w != null; w = w.getOwner()) {
                if (w instanceof RootPaneContainer) {
                    JRootPane rootPane =
                            ((RootPaneContainer) w).getRootPane();
                    Object brushMetal = rootPane.getClientProperty("apple.awt.brushMetalLook");
                    if (brushMetal == null) brushMetal = Boolean.FALSE;
                    dark = Boolean.valueOf(brushMetal.toString().equals("true"));
                    return dark.booleanValue();
                }
            }
            dark = Boolean.FALSE;
            return false;
        }

        protected void paintShadow(Graphics g) {
            float alpha;
            boolean dark = isDark();
            for (int y = 0; y < height; y++) {
                if (dark) {
                    // Fades linearly toward zero. For example, with height 10, the top row has
                    // alpha 0.9 × 0.35 = 0.315 and the last row has alpha 0.
                    alpha = ((float) (height - y - 1) / (float) (height));
                    alpha *= 0.35F;
                } else {
                    alpha = ((float) (height - y - 1) / (float) (height));
                    alpha *= 0.15F;
                }

                g.setColor(new Color(0, 0, 0, alpha));

                g.drawLine(content.getX(),
                        y,
                        content.getX() + content.getWidth() - 1,
                        y);
            }
        }
    }

}
