/*
 * Supplies the label, button group, header and bottom bar from which a WizardDialog assembles its
 * window.
 */
package epos.ui.wizard;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Creates the widgets a {@link WizardDialog} is made of.
 */
public interface WizardComponenetFactory {

    public JLabel createLabel(String text);

    public JComponent createButtonGroup(AbstractButton... buttons);

    /**
     * WizardDialog passes a preferred width of 450 pixels here.
     */
    public JComponent createWizardHeader(String title, String description, int prefWidth);

    public JComponent createBottomBar(Component... components);
}
