/*
 * Shows a property editor for one object as a wizard page and returns the editor's validation
 * messages as the page's validation result. The editor is built lazily and wrapped in a bordered
 * scroll pane. When the object is a property provider, getNext puts a chain of further editor
 * pages in front of the page given to the constructor, one page per provider value that has
 * properties.
 */
package epos.ui.wizard.panels;

import de.randgestalten.bean.PropertyEditorBuilder;
import de.randgestalten.bean.PropertyEditorUtils;
import de.randgestalten.bean.PropertyEntry;
import de.randgestalten.bean.validator.ValidationErrorHandler;

import epos.ui.annotations.PropertyProvider;
import epos.ui.util.ComponentUtils;
import epos.ui.wizard.AbstractWizardPanel;
import epos.ui.wizard.WizardPanel;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class PropertyEditorWizardPanel extends AbstractWizardPanel
{
	private Object object;
	private JComponent panel;
	private String error;
	private WizardPanel nextPanel;
	private boolean checkedForPropertyProvider=false;
	private JScrollPane scroll;

	public PropertyEditorWizardPanel(String title, String description,
			Object object)
	{
		super(title, description);
		this.object = object;
	}

	public PropertyEditorWizardPanel(String title, String description,
			Object object, WizardPanel nextPanel)
	{
		super(title, description);
		this.object = object;
		this.nextPanel = nextPanel;
	}

	@Override
	public WizardPanel getNext()
	{
		// The expansion runs on the first call, and again whenever nextPanel is still null; once a
		// next page is set and the flag is true, the stored page is returned as is.
		if (nextPanel == null || !checkedForPropertyProvider)
		{
			if(object!=null && PropertyProvider.Utils.isPropertyProvider(object.getClass()))
			{
				Object[] providervalues = PropertyProvider.Utils.getProviderValues(object);
				WizardPanel originalNext=nextPanel;
				// Clearing nextPanel lets the loop recognise the first page it creates as the new
				// head of the chain.
				nextPanel=null;
				if(providervalues!=null)
				{
					String text=PropertyProvider.Utils.getText(object);
					String description=PropertyProvider.Utils.getDescription(object);
					PropertyEditorWizardPanel last=null;
					// Example: values [a, null, b], where a and b have properties, give A -> B ->
					// original next; null values and values without properties are skipped.
					for (Object providervalue : providervalues)
					{
						if(providervalue!=null && PropertyEditorUtils.hasProperties(providervalue))
						{
							PropertyEditorWizardPanel next = new PropertyEditorWizardPanel(text, description, providervalue);
							if(last!=null)
								last.nextPanel=next;
							last=next;
							if(nextPanel==null)
								nextPanel=last;
						}
					}
					if(last!=null)
						last.nextPanel=originalNext;
				}
				if(nextPanel==null)
					nextPanel=originalNext;
			}
		}
		checkedForPropertyProvider=true;
		return nextPanel;
	}

	public JComponent getComponent()
	{
		if (panel == null)
		{
			PropertyEditorBuilder builder = new PropertyEditorBuilder(
					new ValidationErrorHandler()
					{
						public void handleValidationError(
								PropertyEntry<?> entry,
								String message)
						{
							// The message kept here is what validate() returns, and
							// wizard.validate() makes the wizard ask for it again.
							error = message;
							wizard.validate();
						}
					});
		
			try
			{
				panel = builder.createPropertyPanel(object);
			}catch (Exception e)
			{
				e.printStackTrace();
				// An empty page with the error as its message, which keeps the wizard from going on.
				panel = ComponentUtils.createPanel();
				error = "Unable to edit the properties: " + e.getMessage();
			}
			ComponentUtils.makeBordererdPanel(panel);
			scroll = ComponentUtils.createScrollPane(panel);
		}
		return scroll;
	}
	
	
	@Override
	public String validate()
	{
		return error;
	}
}
