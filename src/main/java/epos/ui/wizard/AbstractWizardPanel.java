package epos.ui.wizard;

/**
 * Base page: keeps title and description, remembers the dialog it is shown in, has no own
 * successor and is always valid.
 */
public abstract class AbstractWizardPanel implements WizardPanel {

    /**
     * null until the page is first displayed, then set each time it is shown.
     */
    protected WizardDialog wizard;
    private String title;
    private String description;

    public AbstractWizardPanel(String title, String description) {
        this.title = title;
        this.description = description;
    }

    /**
     * null makes the dialog continue with the next added page.
     */
    public WizardPanel getNext() {
        return null;
    }

    public void displayed(WizardDialog wizard) {
        this.wizard = wizard;
    }

    /**
     * Nothing to release.
     */
    public void dispose(WizardDialog wizard) {
    }

    /**
     * null: the page is always valid.
     */
    public String validate() {
        return null;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
