/*
 * Shows a two-column table of plugin IDs and versions, read from the plugin registry obtained
 * through the instance factory.
 */
package epos.ui;

import ca.odell.glazedlists.GlazedLists;

import epos.ui.util.components.ElementTablePanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.java.plugin.extension.InstanceFactory;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.registry.PluginRegistry;

class PluginListPanel extends JPanel {
    PluginListPanel() {
        // The headers ID and Version map, in that order, to the descriptor properties id and
        // version.
        ElementTablePanel<PluginDescriptor> pluginTable = new ElementTablePanel<PluginDescriptor>(null,
                GlazedLists.tableFormat(PluginDescriptor.class,
                        new String[] { "id", "version" },
                        new String[] { "ID", "Version" }));
        setLayout(new BorderLayout());

        add(pluginTable, BorderLayout.CENTER);

        // The registry is read once, at construction, so plugins registered later are not listed.
        PluginRegistry registry = InstanceFactory.getInstance().get(PluginRegistry.class);
        for (PluginDescriptor descriptor : registry.getPluginDescriptors()) {
            pluginTable.getElements().add(descriptor);
        }
    }

}
