/*
 * Builds the Swing configuration view for one algorithm instance: a split pane with one
 * drop-target entity list per algorithm input on the left and a stack of property editors on the
 * right. getConfigurationComponent must run before applyData or setAlgorithmInput, because it
 * fills dataInputs and inputPanels. Any change to an input list's elements calls
 * setAlgorithmInput. That method pushes the current elements of every input into the instance and
 * then asks the owning application, if one is set, to revalidate. Validation and input errors go
 * to the application when it is present and are otherwise dropped.
 */
package epos.ui.applications.jobs;

import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;

import de.randgestalten.bean.PropertyEditorBuilder;
import de.randgestalten.bean.PropertyEditorUtils;
import de.randgestalten.bean.PropertyEntry;
import de.randgestalten.bean.validator.ValidationErrorHandler;

import epos.algo.Algorithm;
import epos.algo.AlgorithmInput;
import epos.algo.AlgorithmUI;
import epos.ui.annotations.AnnotationUtils;
import epos.ui.util.ComponentUtils;
import epos.ui.util.components.EntityListPanel;
import epos.util.JPAIdEventList;
import epos.workspace.WorkspaceManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.Scrollable;

import org.apache.log4j.Logger;
import org.java.plugin.extension.InstanceFactory;

public class DefaultAlgorithmUI implements AlgorithmUI {

	/**
	 * May stay null; then validation messages go to a no-op handler and setAlgorithmInput neither
	 * reports errors nor triggers revalidation.
	 */
	private AlgorithmApplication application;

	private Algorithm instance;

	public DefaultAlgorithmUI(Algorithm instance) {
		super();
		this.instance = instance;
	}

	/**
	 * @param application the application to set
	 */
	public void setApplication(AlgorithmApplication application) {
		this.application = application;
	}

	/**
	 * Each call builds a new split and replaces dataInputs and inputPanels, so later events work
	 * against the panels from the latest call.
	 */
	public JComponent getConfigurationComponent() {

		WorkspaceManager workspaceManager = InstanceFactory.getInstance().get(WorkspaceManager.class);

		JSplitPane dataPropertySplit = ComponentUtils.createSplit();
		// A resize weight of 0.1 gives the data side 10% of any extra width and the properties
		// side the rest.
		dataPropertySplit.setResizeWeight(0.1);
		dataPropertySplit.setLeftComponent(createDataPanel(dataPropertySplit, instance, workspaceManager));
		// The property builder always needs a handler, so an anonymous one that ignores every
		// message stands in when no application is set.
		dataPropertySplit.setRightComponent(createPropertyPanel(instance, this.application == null ? new ValidationErrorHandler() {

			public void handleValidationError(PropertyEntry<?> entry, String message) {
				/* NOP */
			}
		} : this.application.errorValidator));
		return dataPropertySplit;
	}

	/**
	 * While true, setAlgorithmInput returns immediately and the instance keeps its previous
	 * inputs.
	 */
	private volatile boolean propertyImport = false;
	private List<AlgorithmInput> dataInputs;
	private Map<AlgorithmInput, EntityListPanel> inputPanels;

	/**
	 * Offers the data to the input panels in the order of dataInputs and stops at the first panel
	 * whose importData returns true, so the data lands in at most one input. Null or empty data is
	 * ignored, and inputs without a panel are skipped.
	 */
	public void applyData(List<?> data) {
		if (data == null || data.size() == 0)
			return;
		for (AlgorithmInput dataInput : this.dataInputs) {
			EntityListPanel p = this.inputPanels.get(dataInput);
			if (p == null)
				continue;
			if (p.importData(data, 0))
				break;
		}
	}

	/**
	 * The first tab, "Properties", combines the bean editor with the components from
	 * AnnotationUtils.getComponents(instance, true) in one form. Each component from
	 * getComponents(instance) becomes its own tab. The names and descriptions lists stay parallel
	 * to propertyPanels by index.
	 */
	private JComponent createPropertyPanel(
			Algorithm instance,
			ValidationErrorHandler errorValidator
	)
	{

		ArrayList<JComponent> propertyPanels = new ArrayList<JComponent>();
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> descriptions = new ArrayList<String>();

		if (!PropertyEditorUtils.hasProperties(instance)) ;
		PropertyEditorBuilder builder = new PropertyEditorBuilder(errorValidator);
		try {
			JComponent panel = builder.createPropertyPanel(instance);
			List<JComponent> inner = AnnotationUtils.getComponents(instance, true);
			if (inner != null) {
				for (JComponent component : inner) {
					// A "SEPARATOR" client property puts a titled separator into the form before
					// that component.
					if (component.getClientProperty("SEPARATOR") != null)
						builder.getPanelBuilder().appendSeparator(
								component.getClientProperty("SEPARATOR").toString());
					// Unnamed components span three form columns with no label; named ones get
					// their name as the label.
					if (component.getName() == null
							|| component.getName().length() == 0)
						builder.getPanelBuilder().append(component, 3);
					else
						builder.getPanelBuilder().append(component.getName(),
								component);
				}
			}
			// The wrapper tracks the viewport width, so the form wraps to the pane's width and
			// scrolls only vertically.
			MyScrollPanel p = new MyScrollPanel(panel);
			p.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			JScrollPane component = ComponentUtils.createScrollPane(p);
			component.getViewport().setOpaque(false);
			component.setOpaque(false);
			names.add("Properties");
			descriptions.add("Configure the general properties for this algorithm.");
			propertyPanels.add(component);
		} catch (Exception e) {
			Logger.getLogger(getClass()).error(
					"Error while creating property panel for algorithm "
							+ instance, e);
		}

		List<JComponent> components = AnnotationUtils.getComponents(instance);
		for (JComponent component : components) {
			propertyPanels.add(component);
			String name = (String) component.getClientProperty("name");
			String description = (String) component
					.getClientProperty("description");
			// A missing client property becomes an empty string so every tab still has a title and
			// a description entry.
			names.add(name != null ? name : "");
			descriptions.add(description != null ? description : "");
		}

		// Null is returned when the form failed and the instance has no annotation components.
		if (propertyPanels.size() == 0)
			return null;

		return ComponentUtils.createLabeledStack(propertyPanels,
				names, descriptions);

	}

	/**
	 * Creates one EntityListPanel per AlgorithmInput. Each panel is bound to the current
	 * workspace, filtered to the input's class and limited to its min and max size. Its element
	 * list is wired so that every list change reaches setAlgorithmInput. With no inputs, an empty
	 * panel is returned instead of a labelled stack.
	 */
	private JComponent createDataPanel(
			JSplitPane dataPropertySplit,
			Algorithm instance,
			WorkspaceManager workspaceManager
	)
	{

		JComponent panel = null;
		this.dataInputs = AlgorithmInput.create(instance);
		List<JComponent> dataPanels = new ArrayList<JComponent>(
				this.dataInputs.size());
		this.inputPanels = new HashMap<AlgorithmInput, EntityListPanel>();
		for (AlgorithmInput algorithmInput : this.dataInputs) {
			EntityListPanel dataPanel = new EntityListPanel(
					algorithmInput.getInputClass(), workspaceManager
					.getWorkspace(), true);
			dataPanel.addFilter(algorithmInput.getInputClass());
			dataPanel.setDragText("Drag your data here");
			dataPanel.installDraggableWidgetOnSplitPane(dataPropertySplit);
			// The input starts out holding the panel's own element list; setAlgorithmInput later
			// replaces it on each change.
			algorithmInput.setData(dataPanel.getElements());
			dataPanel.getElements().addListEventListener(
					new ListEventListener() {

						public void listChanged(ListEvent listEvent) {
							setAlgorithmInput();
						}
					});
			dataPanels.add(dataPanel);
			dataPanel.setMin(algorithmInput.getMinSize());
			dataPanel.setMax(algorithmInput.getMaxSize());
			this.inputPanels.put(algorithmInput, dataPanel);
		}

		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> descriptions = new ArrayList<String>();

		for (AlgorithmInput dataInput : this.dataInputs) {
			names.add(dataInput.getName());
			descriptions.add(dataInput.getDescription());
		}

		if (dataPanels.size() == 0) {
			panel = ComponentUtils.createPanel();
		} else
			panel = ComponentUtils.createLabeledStack(dataPanels, names,
					descriptions);

		return panel;
	}

	/**
	 * For each input, the panel's current elements are stored into the input, and dataInput.set
	 * then applies them to the instance. A JPAIdEventList is cloned first, and the clone is
	 * blocked, so the panel keeps editing its own list. If cloning fails, elements still refers to
	 * the panel's list, and that list is the one blocked.
	 */
	protected void setAlgorithmInput() {

		if (this.instance == null || this.propertyImport)
			return;
		for (AlgorithmInput dataInput : this.dataInputs) {
			try {
				Object elements = this.inputPanels.get(dataInput)
						.getElements();
				if (elements != null
						&& elements instanceof JPAIdEventList) {
					try {
						elements = ((JPAIdEventList) elements)
								.clone();
					} catch (CloneNotSupportedException e) {

						e.printStackTrace();
					}
					((JPAIdEventList) elements).setBlock(true);
				}
				dataInput.setData(elements);
				dataInput.set(this.instance);

			} catch (Exception e) {
				Logger.getLogger(getClass()).error(e);
				e.printStackTrace();
				if (this.application != null)
					this.application.setErrorText(e.getMessage());
				return;
			}
		}

		if (this.application != null)
			this.application.validateAlgorithm();

	}

	public void resultsFetched() {

	}

	/**
	 * Scrollable wrapper that fills the viewport width but keeps its preferred height. It scrolls
	 * 10 pixels per unit step and 20 per block step, in either orientation.
	 */
	class MyScrollPanel extends JPanel implements Scrollable {

		public MyScrollPanel(JComponent content) {
			super(new BorderLayout());
			ComponentUtils.makePanel(this);
			this.add(content, BorderLayout.CENTER);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see javax.swing.Scrollable#getPreferredScrollableViewportSize()
		 */

		public Dimension getPreferredScrollableViewportSize() {

			return getPreferredSize();
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see javax.swing.Scrollable#getScrollableBlockIncrement(java.awt.Rectangle,
		 * int, int)
		 */

		public int getScrollableBlockIncrement(
				Rectangle visibleRect,
				int orientation,
				int direction
		)
		{

			return 20;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see javax.swing.Scrollable#getScrollableTracksViewportHeight()
		 */

		public boolean getScrollableTracksViewportHeight() {

			return false;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see javax.swing.Scrollable#getScrollableTracksViewportWidth()
		 */

		public boolean getScrollableTracksViewportWidth() {

			return true;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see javax.swing.Scrollable#getScrollableUnitIncrement(java.awt.Rectangle,
		 * int, int)
		 */

		public int getScrollableUnitIncrement(
				Rectangle visibleRect,
				int orientation,
				int direction
		)
		{

			return 10;
		}
	}
}
