/*
 * A Swing panel that hosts one application and lays out its body with up to four edge components.
 * Either constructor only stores the application and sets the panel name; nothing is shown until
 * initComponents pulls the body and the four edge menus from the application and turns each menu
 * into a component through the shared component factory. The body goes in the centre, wrapped in
 * one or two split panes when a left or right component exists, and the top and bottom components
 * go north and south. dispose passes straight through to the application.
 */
package epos.ui.view;

import appcore.application.Application;
import appcore.application.ApplicationComponent;
import appcore.application.ApplicationComponentFactory;
import appcore.application.ApplicationDescription;

import epos.ui.util.ComponentUtils;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.apache.log4j.Logger;
import org.java.plugin.extension.InstanceFactory;

/**
 * A container, holding an Application
 *
 */
public class ApplicationContainer extends JPanel {

	private Logger log = Logger.getLogger(ApplicationContainer.class);
	/**
	 * Set only by initComponents, so it stays null until that method has run.
	 */
	protected JComponent content;
	private JComponent toolBar;
    private JComponent bottomBar ;
    private JComponent leftBar ;
    private JComponent rightBar;
	/**
	 * Stays null when the name-based constructor was used, so getDescription can return null.
	 */
	private ApplicationDescription description;
	private Application application;

	/**
	 * Create a new application container. This constructor accepts a name, to
	 * support create plain application containers, without having a application
	 * descriptor. This is used for the dockingapplicationcontainer.
	 */
	public ApplicationContainer(final String name, final Application application) {
		if (application == null) {
			throw new NullPointerException(
					"Unable to create a new ApplicationContainer with a null application");
		}
		if (name == null) {
			throw new NullPointerException(
					"Unable to create a new ApplicationContainer with a null name");
		}
		this.application = application;
		// The given name becomes the component name, which initComponents uses in its error log.
		this.setName(name);
	}

	/**
	 * Create a new application container
	 */
	public ApplicationContainer(final ApplicationDescription description, final Application application) {
		if (description == null) {
			throw new NullPointerException(
					"Unable to create a new ApplicationContainer with a null description");
		}
		if (application == null) {
			throw new NullPointerException(
					"Unable to create a new ApplicationContainer with a null application");
		}
		this.description = description;
		this.application = application;
		this.setName(description.getName());

	}

	/**
	 * Must be called after construction to build the layout; the body and menus are read from the
	 * application at the moment of the call.
	 */
	public void initComponents() {

		this.content = application.getBody();

		// A missing body is logged under the container's name and then thrown as a
		// NullPointerException, so no layout is built at all.
		if (content == null) {
            log.error("Application [ "  + this.getName() + " ] has a null body!");
            throw new NullPointerException(
					"The applications getBody() of " + application + "returned null");
		}

        // The factory comes from the shared InstanceFactory; each edge is built from the
        // application's menu for that position, and a null result means that edge stays empty.
        ApplicationComponentFactory factory = InstanceFactory.getInstance().get(ApplicationComponentFactory.class);
        this.toolBar = factory.createComponent(application, ApplicationComponent.Position.TOP,application.getMenu(ApplicationComponent.Position.TOP));
        this.bottomBar = factory.createComponent(application, ApplicationComponent.Position.BOTTOM ,application.getMenu(ApplicationComponent.Position.BOTTOM));
        this.leftBar = factory.createComponent(application, ApplicationComponent.Position.LEFT ,application.getMenu(ApplicationComponent.Position.LEFT));
        this.rightBar = factory.createComponent(application, ApplicationComponent.Position.RIGHT ,application.getMenu(ApplicationComponent.Position.RIGHT));

        ComponentUtils.makePanel(this) ;
		this.setLayout(new BorderLayout());
        // With neither side bar, the body goes straight into the centre; otherwise split panes are
        // built only for the bars that exist.
        if(leftBar == null && rightBar == null)
            this.add(content, BorderLayout.CENTER);
		else {
            JSplitPane leftSplit = null,rightSplit = null;

            if(leftBar != null){
                leftSplit = ComponentUtils.createSplit();
                // A resize weight of 0.1 gives the left bar only 10% of any extra width, so the
                // body takes most of it when the panel grows.
                leftSplit.setResizeWeight(0.1);
            }
            if(rightBar != null){
                rightSplit = ComponentUtils.createSplit();
                // A resize weight of 0.9 gives the left side, the body, 90% of any extra width,
                // leaving 10% for the right bar.
                rightSplit.setResizeWeight(0.9);
            }

            if(leftBar != null && rightBar == null){
                leftSplit.setLeftComponent(leftBar);
                leftSplit.setRightComponent(content);
                this.add(leftSplit, BorderLayout.CENTER);
            }
            else if( leftBar == null && rightBar != null  ){
                rightSplit.setLeftComponent(content);
                rightSplit.setRightComponent(rightBar);
                this.add(rightSplit, BorderLayout.CENTER);
            }
            else {
                // With both bars, the split of body and right bar is nested as the right side of
                // the left split, giving left bar, body, right bar from left to right.
                rightSplit.setLeftComponent(content);
                rightSplit.setRightComponent(rightBar);
                leftSplit.setLeftComponent(leftBar);
                leftSplit.setRightComponent(rightSplit);
                this.add(leftSplit, BorderLayout.CENTER);
            }
        }
		// The top and bottom components are added after the centre, and each one is skipped when
		// the factory returned null for it.
		if(bottomBar != null)
		    this.add(bottomBar, BorderLayout.SOUTH);
        if(toolBar != null)
		    this.add(toolBar, BorderLayout.NORTH);
		// revalidate and repaint make the new layout take effect even if the panel is already on
		// screen.
		this.revalidate();
		this.repaint();
	}

	public JComponent getToolBar() {
		return toolBar;
	}

	public Application getApplication() {
		return application;
	}

	public ApplicationDescription getDescription() {
		return description;
	}

	/**
	 * Only the application is disposed; the panel and its child components are left as they are.
	 */
	public void dispose() {
		application.dispose();
	}
}
