/*
 * Supplies the Swing pieces a wizard is assembled from. Labels, button groups and headers are
 * delegated to ComponentUtils, and the header and bottom bar get thin inset borders that set them
 * apart from the content between them. Each method builds a fresh component on every call, and the
 * factory holds no state.
 */
package epos.ui.wizard;

import epos.ui.util.ComponentUtils;
import epos.ui.util.components.HeaderComponent;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class EposWizardComponenetFactory implements WizardComponenetFactory {
    public JLabel createLabel(String text) {
        return ComponentUtils.createLabel(text);
    }

    public JComponent createButtonGroup(AbstractButton... buttons) {
        return ComponentUtils.createButtonGroupComponent(false, buttons);
    }

    public JComponent createWizardHeader(String title, String description, int prefWidth) {
        HeaderComponent component = ComponentUtils.createHeaderComponent(title, description, null, prefWidth);
        // Header and bottom bar get mirrored insets, (0, 0, 1, 0) here and (1, 0, 0, 0) there,
        // each with a single one-unit side.
        component.setBorder(ComponentUtils.createInsetBorder(0, 0, 1, 0));

        return component;
    }

    public JComponent createBottomBar(Component... components) {
        JPanel bottomBar = new JPanel();
        // Components are placed left to right in the order given, and BoxLayout adds no gaps, so
        // any spacing has to come from the components passed in.
        bottomBar.setLayout(new BoxLayout(bottomBar, BoxLayout.X_AXIS));
        for(Component component : components) {
            bottomBar.add(component);
        }
        bottomBar.setBorder(ComponentUtils.createInsetBorder(1, 0, 0, 0));
        return bottomBar;
    }
}
