/*
 * Pairs the data type name an application declares with that application's icon, as collected by
 * the workspace manager.
 */
package epos.workspace;

import javax.swing.Icon;

public class EntityDescription {

    private final String className;
    private final Icon icon;

    public EntityDescription(String className, Icon icon) {
        this.className = className;
        this.icon = icon;
    }

    public String getClassName() {
        return className;
    }

    public Icon getIcon() {
        return icon;
    }
}
