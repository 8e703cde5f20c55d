/*
 * Describes one change of a DockingContainer, the event source: whether it is selected, closed, or
 * showing its component, and the event that caused the change. The flags start false and the
 * source event null until a setter is called.
 */
package epos.ui.docking;

import java.util.EventObject;

/**
 * Tells DockingContainerChangeListeners that a container was (de)activated, closed, or
 * collapsed/expanded, and by which user event if any.
 */
public class DockingContainerChangeEvent extends EventObject {
	private boolean selected;
	private boolean closed;
	private boolean componentVisible;
	/**
	 * Null when no user event caused the change.
	 */
	private EventObject sourceEvent;

	public DockingContainerChangeEvent(DockingContainer source) {
		super(source);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public boolean isComponentVisible() {
		return componentVisible;
	}

	public void setComponentVisible(boolean componentVisible) {
		this.componentVisible = componentVisible;
	}

	public EventObject getSourceEvent() {
		return sourceEvent;
	}

	public void setSourceEvent(EventObject sourceEvent) {
		this.sourceEvent = sourceEvent;
	}
}
