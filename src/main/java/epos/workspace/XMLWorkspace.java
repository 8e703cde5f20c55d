/*
 * Reads a directory of XML files into memory at construction and writes every change back to it.
 * Each file N.xml is unmarshalled into the shared instance for id N. A field that holds another
 * entity is written as an element with only a ref attribute, and on reading it becomes the shared
 * instance for that id, created empty by entity if its file has not been read yet. The writing
 * field tells the converter which entity to write in full. After all files are read, instances
 * without a file are dropped and every WorkspaceFile is passed to attach.
 */
package epos.workspace;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.MXParserDriver;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.java.plugin.extension.AllPluginsClassLoader;

/**
 * The in-memory workspace, kept as one XML file per entity (its id as the name) in a directory
 * and read back from there. An entity's references to other entities are written as their ids; a
 * folder's children follow from their parents.
 */
class XMLWorkspace extends MemoryWorkspace {

    private final File dir;
    private final XStream xstream;
    /**
     * The entity being written in full by the converter; every other entity reached from it is
     * written as a ref. Null outside write.
     */
    private BaseEntity writing;

    XMLWorkspace(File dir) throws StorageServiceException {
        this.dir = dir;
        xstream = new XStream(new MXParserDriver());
        // Lets every class named in a file be instantiated when it is read.
        xstream.addPermission(AnyTypePermission.ANY);
        // Entities of plugins are read back with the plugins' classes.
        xstream.setClassLoader(AllPluginsClassLoader.getInstance());
        // XStream's own back-references are turned off; the ref ids stand in for them between
        // entities.
        xstream.setMode(XStream.NO_REFERENCES);
        // A folder file holds no children; they follow from the parent fields of the other files.
        xstream.omitField(Folder.class, "children");
        // Not registered: used from inside the custom converter to handle an entity's own fields.
        final ReflectionConverter fields = new ReflectionConverter(xstream.getMapper(), xstream.getReflectionProvider());
        // At very high priority this converter wins over the default one for every BaseEntity
        // subclass, including fields typed as an entity.
        xstream.registerConverter(new Converter() {

            public boolean canConvert(Class type) {
                return type != null && BaseEntity.class.isAssignableFrom(type);
            }

            public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
                // Identity comparison: only the top-level entity of the file is written field by
                // field. A file whose parent is folder 7 gets a parent element with ref="7".
                if (source == writing) {
                    fields.marshal(source, writer, context);
                } else {
                    writer.addAttribute("ref", String.valueOf(((BaseEntity) source).getId()));
                }
            }

            public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
                // Only the file's own entity is given as the current object.
                if (context.currentObject() != null) {
                    return fields.unmarshal(reader, context);
                }
                // Two files that both refer to id 7 get the same object; if 7.xml is read later,
                // its fields are filled into that same instance.
                return entity(Long.parseLong(reader.getAttribute("ref")), context.getRequiredType());
            }
        }, XStream.PRIORITY_VERY_HIGH);
        // An existing directory is used as it is; otherwise it and its missing parents must be
        // created.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new StorageServiceException("Unable to create " + dir);
        }
        read();
    }

    /**
     * The instance for the id, made empty when not read yet.
     */
    private BaseEntity entity(long id, Class<?> type) {
        // Reusing the instance keeps every reference to an id pointing at one object, whichever
        // file mentions it first.
        BaseEntity e = entities.get(id);
        if (e == null) {
            // Made through the reflection provider with empty fields; its own file fills them when
            // read.
            e = (BaseEntity) xstream.getReflectionProvider().newInstance(type);
            e.setId(id);
            entities.put(id, e);
        }
        return e;
    }

    private File file(BaseEntity e) {
        return new File(dir, e.getId() + ".xml");
    }

    private void read() throws StorageServiceException {
        Set<Long> read = new HashSet<Long>();
        for (File f : dir.listFiles()) {
            // Only names made of digits plus ".xml" are read; "12.xml" gives id 12 once the last
            // four characters are dropped.
            if (!f.getName().matches("\\d+\\.xml")) {
                continue;
            }
            long id = Long.parseLong(f.getName().substring(0, f.getName().length() - 4));
            try {
                InputStream in = new FileInputStream(f);
                try {
                    HierarchicalStreamReader reader = new MXParserDriver().createReader(in);
                    // The class comes from the root element name; the instance for the id is
                    // passed as the root, so it is the current object the converter sees and its
                    // fields are read in full.
                    xstream.unmarshal(reader, entity(id, xstream.getMapper().realClass(reader.getNodeName())));
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new StorageServiceException("Unable to read " + f, e);
            } catch (XStreamException e) {
                throw new StorageServiceException("Unable to read " + f, e);
            }
            read.add(id);
            // Files 3 and 9 leave nextId at 10, so new entities never take the name of an existing
            // file.
            nextId = Math.max(nextId, id + 1);
        }
        // Drops instances that were only created as ref targets and have no file of their own.
        entities.keySet().retainAll(read);
        for (BaseEntity e : new ArrayList<BaseEntity>(entities.values())) {
            if (e instanceof WorkspaceFile) {
                attach((WorkspaceFile) e);
            }
        }
    }

    @Override
    protected void write(Collection<? extends BaseEntity> stored, Collection<? extends BaseEntity> deleted)
            throws StorageServiceException {
        // Memory is updated first so that new entities have their ids before file derives their
        // file names from them.
        super.write(stored, deleted);
        try {
            for (BaseEntity e : stored) {
                // Set for each entity in turn so the converter writes it in full and its
                // referenced entities as refs.
                writing = e;
                Writer out = new OutputStreamWriter(new FileOutputStream(file(e)), StandardCharsets.UTF_8);
                try {
                    xstream.toXML(e, out);
                } finally {
                    out.close();
                }
            }
            for (BaseEntity e : deleted) {
                // Without its file, a deleted entity is not read back at the next start.
                file(e).delete();
            }
        } catch (IOException e) {
            throw new StorageServiceException("Unable to write the workspace to " + dir, e);
        } catch (XStreamException e) {
            throw new StorageServiceException("Unable to write the workspace to " + dir, e);
        } finally {
            // Reset so that no later marshalling takes a leftover entity as the one to write in
            // full.
            writing = null;
        }
    }
}
