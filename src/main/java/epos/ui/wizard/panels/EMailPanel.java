/*
 * Wizard step that asks for an email address. The field is pre-filled from the stored "user.email"
 * preference, and its contents are written back to that preference when the wizard moves on.
 */
package epos.ui.wizard.panels;

import com.jgoodies.forms.builder.DefaultFormBuilder;

import epos.Preferences;
import epos.ui.util.ComponentUtils;
import epos.ui.wizard.AbstractWizardPanel;
import epos.ui.wizard.WizardPanel;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class EMailPanel extends AbstractWizardPanel {
    private JTextField email;
    private JPanel panel;

    public EMailPanel() {
        super("EMail Address", "Epos uses the NCBI Webservice to receive data. Please provide a valid EMail Address that is send to the NCBI along with the request. The NCBI uses the email to cantact you in case of any problems");
    }

    public JComponent getComponent() {
        // The form is built once, on first request, and email stays null until then, so getNext
        // expects getComponent to have run first.
        if(panel == null) {
            String userEmail = Preferences.get("user.email", null);
            email = ComponentUtils.createTextField();
            email.setText(userEmail);
            DefaultFormBuilder b = ComponentUtils.formBuilder();
            b.append(ComponentUtils.createLabel("EMail"), email);
            panel = b.getPanel();
        }
        return panel;
    }

    @Override
    public WizardPanel getNext() {
        // The field's text is stored as is, even when empty; no format check is made before moving
        // on.
        Preferences.put("user.email", email.getText());
        return super.getNext();
    }
}
