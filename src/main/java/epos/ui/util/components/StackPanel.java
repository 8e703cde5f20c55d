/*
 * Shows one component at a time from a fixed list, swapping the panel's only child when the active
 * index changes. setActiveIndex recomputes nextAvailable and prevAvailable, whose property changes
 * drive the enabledProperty of the next and previous actions. The caller's list is held without
 * copying.
 */
package epos.ui.util.components;

import epos.ui.util.ComponentUtils;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jdesktop.application.Action;

/**
 * A simple layout component that always shows one of its components associated with an index
 */
public class StackPanel extends JPanel {

    private List<JComponent> components;
    private int activeIndex;
    private boolean nextAvailable;
    private boolean prevAvailable;

    public StackPanel(List<JComponent> components) {
        if(components == null) throw new NullPointerException();
        // A null or empty list is rejected, so an active component always exists.
        if(components.size()==0) throw new IllegalArgumentException("Provide at least one component for the stack panel!");
        ComponentUtils.makePanel(this);
        this.components = components;
        setLayout(new BorderLayout());
        // activeIndex already starts at 0, so this call fires no activeIndex change event. It
        // still installs the first component and the availability flags.
        setActiveIndex(0);
    }

    public void setActiveIndex(int activeIndex) {
        // Out-of-range indices are ignored silently. For example, next() at the last index does
        // nothing.
        if(activeIndex<0||activeIndex>=components.size()) return;
        int oldActiveIndex = this.activeIndex;
        this.activeIndex = activeIndex;
        // The event fires before the child is swapped, so listeners see the new index while the
        // old component is still shown.
        firePropertyChange("activeIndex", oldActiveIndex, activeIndex);
        removeAll();
        // Added without a constraint, the child goes to the BorderLayout center.
        add(components.get(this.activeIndex));
        // Example: with 3 components at index 2, next becomes false and previous becomes true.
        setNextAvailable(this.activeIndex +1 < components.size());
        setPrevAvailable(this.activeIndex -1 >=0);
        // Revalidate and repaint are needed after the children change, or the old layout and
        // picture remain.
        revalidate();
        repaint();
    }

    public int getActiveIndex() {
        return activeIndex;
    }

    @Action(enabledProperty = "nextAvailable")
    public void next(){
        setActiveIndex(activeIndex +1);
    }

    @Action(enabledProperty = "prevAvailable")
    public void previous(){
        setActiveIndex(activeIndex -1);
    }

    public boolean isNextAvailable() {
        return nextAvailable;
    }

    public void setNextAvailable(boolean nextAvailable) {
        boolean oldValue = this.nextAvailable;
        this.nextAvailable = nextAvailable;
        firePropertyChange("nextAvailable", oldValue, nextAvailable);
    }

    public boolean isPrevAvailable() {
        return prevAvailable;
    }

    public void setPrevAvailable(boolean prevAvailable) {
        boolean oldValue = this.prevAvailable;
        this.prevAvailable = prevAvailable;
        firePropertyChange("prevAvailable", oldValue, prevAvailable);
    }
}
