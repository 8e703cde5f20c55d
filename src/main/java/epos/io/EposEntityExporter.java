/*
 * Writes a list of workspace entities to an XML file with XStream, optionally widening the list to
 * every entity reachable through workspace links. write refreshes the input from the workspace
 * and, when exportLinks is set, walks incoming and outgoing links with a worklist. It then
 * serializes one list holding the entities followed by the links it found. A customised reflection
 * provider calls entity getters and swaps collection fields for plain JDK collections before each
 * object is written. exportLinks is a bean property that is on after construction and reports its
 * changes through firePropertyChange.
 */
package epos.io;

import appcore.io.FileWriter;

import com.google.inject.Inject;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.ObjectAccessException;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;

import de.randgestalten.bean.AbstractBean;
import de.randgestalten.bean.anotations.Property;

import epos.workspace.BaseEntity;
import epos.workspace.Link;
import epos.workspace.Workspace;
import epos.workspace.io.EntityFileExporter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import javax.persistence.Entity;

import org.apache.log4j.Logger;

public class EposEntityExporter extends AbstractBean implements FileWriter<List<BaseEntity>> {

    private Logger log = Logger.getLogger(EntityFileExporter.class);

    /**
     * When false, write exports only the refreshed input list and no links at all.
     */
    @Property(value = "Export Links", description = "Export links and linked entities")
    private boolean exportLinks;

    private Workspace workspace;

    @Inject
    public EposEntityExporter(Workspace workspace) {
        this.exportLinks = true;
        this.workspace = workspace;
    }

    @Override
    public void write(List<BaseEntity> input, File file) throws Exception {
        if (file == null) {
            return;
        }
        if (input == null) {
            return;
        }
        // Everything below works on the list returned by refresh, not on the caller's list.
        input = workspace.refresh(input);
        ArrayList<BaseEntity> toExport = new ArrayList<BaseEntity>();
        toExport.addAll(input);
        // toExport doubles as the visited set: an entity is pushed here only when it is first
        // added to toExport, so each reachable entity is scanned once and the loop ends.
        Stack<BaseEntity> toScan = new Stack<BaseEntity>();
        toScan.addAll(input);
        ArrayList<Link> toExportLinks = new ArrayList<Link>();
        if (exportLinks) {

            // Example: input [A] with links A-B and B-C; popping A adds link AB and entity B,
            // popping B skips AB and adds BC and C, popping C finds nothing new, giving entities
            // [A, B, C] and links [AB, BC].
            while (toScan.size() > 0) {
                BaseEntity e = toScan.pop();
                System.out.println("Scanning " + toScan.size());
                List<Link> links = collectAllLinks(e);
                for (Link link : links) {
                    if (!toExportLinks.contains(link)) {
                        toExportLinks.add(link);
                        if (!toExport.contains(link.getSource())) {
                            toExport.add(link.getSource());
                            if (!toScan.contains(link.getSource())) {
                                toScan.add(link.getSource());
                            }
                        }
                        if (!toExport.contains(link.getTarget())) {
                            toExport.add(link.getTarget());
                            if (!toScan.contains(link.getTarget())) {
                                toScan.add(link.getTarget());
                            }
                        }
                    }
                }
            }
        }
        // Entities come first and links after them in one list, which is the single root the
        // importer expects.
        List<Object> exports = new ArrayList<Object>();
        exports.addAll(toExport);
        exports.addAll(toExportLinks);
        // XStream is built on an anonymous PureJavaReflectionProvider whose field visit is
        // replaced for every object it serializes.
        XStream stream = new XStream(new PureJavaReflectionProvider() {
            @Override
            public void visitSerializableFields(Object object, ReflectionProvider.Visitor visitor) {
                Iterator iterator;
                Class<? extends Object> c = object.getClass();
                // touch all getters of entities so lazy values are loaded before serialization
                if (object.getClass().getAnnotation(Entity.class) != null) {
                    invokeGetter(object, c);
                }

                iterator = fieldDictionary.fieldsFor(object.getClass());

                while (iterator.hasNext()) {
                    Field field = (Field) iterator.next();
                    // Fields the base provider rejects by their modifiers are skipped, as in the
                    // stock visit.
                    if (!fieldModifiersSupported(field)) {
                        continue;
                    }
                    validateFieldAccess(field);
                    try {
                        Object value = field.get(object);
                        // Collection values are copied into an ArrayList, TreeSet or HashMap and
                        // written back into the object itself, so the XML names a JDK type and the
                        // entity keeps the copy after export; TreeSet sorts by natural ordering,
                        // so the elements of a set field must be mutually Comparable.
                        if (value instanceof java.util.List) {
                            value = new ArrayList((Collection) value);
                            field.set(object,value);
                        } else if (value instanceof java.util.Set) {
                            value = new TreeSet((Collection) value);
                            field.set(object,value);
                        } else if (value instanceof Map) {
                            value = new HashMap((Map) value);
                            field.set(object,value);
                        }
                        visitor.visit(field.getName(), field.getType(), field.getDeclaringClass(), value);
                    } catch (IllegalArgumentException e) {
                        throw new ObjectAccessException("Could not get field " + field.getClass() + "." + field.getName(), e);
                    } catch (IllegalAccessException e) {
                        throw new ObjectAccessException("Could not get field " + field.getClass() + "." + field.getName(), e);
                    }
                }
            }
        });

        // The target file is created or truncated before serialization begins.
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));
        stream.toXML(exports, os);
        os.close();
    }

    /**
     * Incoming links come first, then outgoing ones; a link that appears in both is dropped later
     * by the caller's contains check.
     */
    private List<Link> collectAllLinks(BaseEntity o) {
        ArrayList<Link> links = new ArrayList<Link>();
        links.addAll(workspace.getIncomingLinks(o));
        links.addAll(workspace.getOutgoingLinks(o));
        return links;
    }

    /**
     * Calls each public no-argument method whose name starts with get, inherited ones such as
     * getClass included; a failing getter is printed and skipped so the rest still run, and the
     * finally block restores each method's accessible flag.
     */
    private void invokeGetter(Object object, Class<? extends Object> c) {
        Method[] methods = c.getMethods();
        for (Method m : methods) {
            if (m.getName().startsWith("get") && m.getParameterTypes().length == 0) {
                boolean old = m.isAccessible();
                m.setAccessible(true);
                try {
                    m.invoke(object,null);
                } catch (Exception e) {
                    System.err.println("Error calling "+m.getName()+" in " + c.getName());
                } finally {
                    m.setAccessible(old);
                }
            }
        }
    }

    public boolean isExportLinks() {
        return exportLinks;
    }

    public void setExportLinks(boolean exportLinks) {
        // The old value is boxed before the assignment so listeners receive both the old and the
        // new value.
        Boolean b = this.exportLinks;
        this.exportLinks = exportLinks;
        firePropertyChange("exportLinks",b,exportLinks);
    }


}
