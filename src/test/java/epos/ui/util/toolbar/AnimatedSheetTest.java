/*
 * Attaches an AnimatedSheet to a bar placed under a label in a frame and checks where it starts.
 * It also checks that showing it again restarts the slide, and that hiding and at once showing it
 * leaves it visible in the frame's layered pane. Each Swing step runs inside edt, which hands back
 * the block's value. waitFor waits until the animator stops before the next step.
 */
package epos.ui.util.toolbar;

import static epos.ui.Gui.edt;
import static epos.ui.Gui.waitFor;
import static org.junit.Assert.*;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class AnimatedSheetTest {

    @Test
    public void sheetSlidesOutBelowItsParentEachTimeItShows() throws Exception {
        final JFrame frame = new JFrame();
        final JPanel bar = new JPanel();
        final AnimatedSheet sheet = edt(() -> {
            JLabel menu = new JLabel("menu");
            menu.setPreferredSize(new Dimension(200, 20));
            bar.setPreferredSize(new Dimension(200, 25));
            frame.getContentPane().setLayout(new BoxLayout(frame.getContentPane(), BoxLayout.Y_AXIS));
            frame.getContentPane().add(menu);
            frame.getContentPane().add(bar);
            frame.pack();
            // Built and shown after pack, so the bar has its final position when the sheet places
            // itself.
            AnimatedSheet s = new AnimatedSheet(bar);
            s.getContentPane().add(new JLabel("sheet"));
            s.setVisible(true);
            return s;
        });
        // y 25 is the bar's bottom edge, since its preferred height is 25; converted into the
        // glass pane it is the y the sheet must start at.
        assertEquals((int) edt(() -> SwingUtilities.convertPoint(bar, 0, 25, frame.getGlassPane()).y), (int) edt(() -> sheet.getY()));
        waitFor("shown", () -> !sheet.getAnimator().isRunning());
        edt(() -> {
            sheet.setVisible(false);
            return null;
        });
        waitFor("hidden", () -> !sheet.getAnimator().isRunning());
        // shown again it slides out from the start
        assertTrue(edt(() -> {
            sheet.setVisible(true);
            // A timing fraction below one half right after showing means the slide began again
            // rather than resuming where it ended.
            return sheet.getAnimator().getTimingFraction() < 0.5f;
        }));
        waitFor("shown", () -> !sheet.getAnimator().isRunning());
        // shown while it slides in it stays in the window
        edt(() -> {
            sheet.setVisible(false);
            sheet.setVisible(true);
            return null;
        });
        waitFor("shown", () -> !sheet.getAnimator().isRunning());
        assertSame(frame.getLayeredPane(), edt(() -> sheet.getParent()));
        assertTrue(edt(() -> sheet.isVisible()));
        frame.dispose();
    }
}
