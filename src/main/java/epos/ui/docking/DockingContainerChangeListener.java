/*
 * Callback for activation, visibility and close events from docking containers.
 */
package epos.ui.docking;

import java.util.EventListener;

/**
 * event listener interface 
 *
 */
public interface DockingContainerChangeListener extends EventListener {

	public void dockingContainerChange(DockingContainerChangeEvent evt);

}
