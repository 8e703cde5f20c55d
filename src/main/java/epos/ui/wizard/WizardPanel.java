package epos.ui.wizard;

import javax.swing.JComponent;

/**
 * One page of a {@link WizardDialog}.
 */
public interface WizardPanel {

    /**
     * The page to show after this one, or null to continue with the next page added to the
     * dialog (or to finish when there is none).
     */
    public WizardPanel getNext();

    /**
     * May be null, in which case the page area stays empty.
     */
    public JComponent getComponent();

    /**
     * Called each time the page becomes the current page.
     */
    public void displayed(WizardDialog wizard);

    /**
     * Called once for every displayed page when the dialog closes.
     */
    public void dispose(WizardDialog wizard);

    /**
     * null when the page is valid, "" when it is invalid without a message, otherwise the message.
     */
    public String validate();

    /**
     * Read each time the page is shown, for the header.
     */
    public String getTitle();

    public String getDescription();
}
