// Stand-in for the plugin framework's plugin registry (org.java.plugin.registry.PluginRegistry):
// reads plugin descriptors (JPF-like XML) and keeps the registered ones.
package org.java.plugin.registry;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.java.plugin.JpfException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PluginRegistry {

    private final Map<String, PluginDescriptor> descriptors = new LinkedHashMap<String, PluginDescriptor>();

    public synchronized Collection<PluginDescriptor> getPluginDescriptors() {
        return Collections.unmodifiableList(new ArrayList<PluginDescriptor>(descriptors.values()));
    }

    public synchronized PluginDescriptor getPluginDescriptor(String id) {
        return descriptors.get(id);
    }

    /**
     * Registers the descriptor; a second descriptor with a known id is ignored.
     *
     * @return false if a plugin with that id was registered already
     */
    public synchronized boolean register(PluginDescriptor descriptor) {
        if (descriptors.containsKey(descriptor.getId())) {
            Logger.getLogger(PluginRegistry.class).warn("Plugin " + descriptor.getId() + " from " + descriptor.getLocation()
                    + " is already registered from " + descriptors.get(descriptor.getId()).getLocation());
            return false;
        }
        descriptor.registry = this;
        descriptors.put(descriptor.getId(), descriptor);
        return true;
    }

    /**
     * Reads a descriptor: &lt;plugin id version&gt; with &lt;requires&gt;&lt;import plugin-id/&gt;,
     * &lt;runtime&gt;&lt;library path/&gt;, &lt;extension-point id/&gt; and
     * &lt;extension plugin-id point-id id&gt;&lt;parameter id value/&gt;.
     */
    public static PluginDescriptor read(URL url) throws JpfException {
        Document doc;
        try (InputStream in = url.openStream()) {
            doc = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(in, url.toExternalForm());
        } catch (IOException e) {
            throw new JpfException("Unable to read plugin descriptor " + url, e);
        } catch (Exception e) {
            throw new JpfException("Invalid plugin descriptor " + url + " : " + e.getMessage(), e);
        }
        Element root = doc.getDocumentElement();
        String id = root.getAttribute("id");
        if (!"plugin".equals(root.getTagName()) || id.isEmpty())
            throw new JpfException("Plugin descriptor " + url + " has no <plugin id=...> root");
        PluginDescriptor d = new PluginDescriptor(id, root.getAttribute("version"), url);
        for (Element e : children(root, "requires"))
            for (Element i : children(e, "import"))
                d.getRequiredPluginIds().add(i.getAttribute("plugin-id"));
        for (Element e : children(root, "runtime"))
            for (Element l : children(e, "library")) {
                try {
                    d.getLibraries().add(new URL(url, l.getAttribute("path")));
                } catch (IOException ex) {
                    throw new JpfException("Bad library path in " + url + " : " + l.getAttribute("path"), ex);
                }
            }
        for (Element e : children(root, "extension-point"))
            d.addExtensionPoint(e.getAttribute("id"));
        for (Element e : children(root, "extension")) {
            Map<String, String> params = new LinkedHashMap<String, String>();
            for (Element p : children(e, "parameter"))
                params.put(p.getAttribute("id"), p.getAttribute("value"));
            String extId = e.getAttribute("id");
            if (!d.addExtension(new Extension(extId, d, e.getAttribute("plugin-id"), e.getAttribute("point-id"), params)))
                throw new JpfException("Duplicate extension id " + extId + " in " + url);
        }
        return d;
    }

    private static Collection<Element> children(Element parent, String tag) {
        Collection<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
            if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(tag))
                result.add((Element) nodes.item(i));
        return result;
    }
}
