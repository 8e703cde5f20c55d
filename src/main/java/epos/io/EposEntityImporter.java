/*
 * Reads a file written by the entity exporter back into the workspace as new entities and links.
 * The XML must hold a single List. WorkspaceFile entries and links touching them are dropped, and
 * each link is split into its two endpoints. Ids are then reset to 0, the entities are persisted,
 * and each link is recreated through the workspace. The method returns the distinct persisted
 * entities, not the links.
 */
package epos.io;

import appcore.io.FileReader;

import com.google.inject.Inject;
import com.thoughtworks.xstream.XStream;

import epos.workspace.BaseEntity;
import epos.workspace.Link;
import epos.workspace.Workspace;
import epos.workspace.WorkspaceFile;
import epos.workspace.io.ImportReflectionProvider;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EposEntityImporter implements FileReader<List<?>> {

    private Workspace workspace;

    @Inject
    public EposEntityImporter(Workspace workspace) {
        this.workspace = workspace;
    }

    @Override
    public List<?> read(File file) throws Exception {
        XStream stream = new XStream(new ImportReflectionProvider());
        // Admits BaseEntity and its subclasses through XStream's type permissions.
        stream.allowTypeHierarchy(BaseEntity.class);
        BufferedReader in = new BufferedReader(new java.io.FileReader(file));
        // The cast assumes the root element is a List, as the exporter writes it.
        List data = (List) stream.fromXML(in);
        in.close();
        List<Link> links = new ArrayList<Link>();
        List<BaseEntity> baseEntities = new ArrayList<BaseEntity>();
        for (Object o : data) {
            // the exporting workspace's own entries for the entities, and their links, stay behind
            if (o instanceof WorkspaceFile || o instanceof Link
                    && (((Link) o).getSource() instanceof WorkspaceFile || ((Link) o).getTarget() instanceof WorkspaceFile)) {
                continue;
            }
            if (o instanceof Link) {
                Link l = (Link) o;
                links.add(l);
                // An entity listed on its own and also as a link endpoint is added more than once
                // here; duplicates are removed after persisting.
                baseEntities.add(l.getSource());
                baseEntities.add(l.getTarget());
            } else if (o instanceof BaseEntity) {
                baseEntities.add((BaseEntity) o);
            } else {
                System.out.println("Unable to import "+o.getClass());
            }

        }
        // Every entity, link endpoints included, goes to persist with its id cleared to 0.
        for (BaseEntity entity : baseEntities) {
            entity.setId(0L);
        }
        List<BaseEntity> newEntities = new ArrayList<BaseEntity>();
        for (BaseEntity entity : workspace.persist(baseEntities)) {
            // contains uses equals, so an entity returned twice by persist appears only once in
            // the result.
            if (!newEntities.contains(entity)) {
                newEntities.add(entity);
            }
        }

        for (Link link : links) {
            try {
                // Links are rebuilt from the deserialized endpoint objects with their name and
                // hard-link flag; a failing link is printed and the remaining links are still
                // created.
                workspace.createLink(link.getSource(), link.getTarget(), link.getName(), link.isHardLink());
           } catch (Exception error) {
               System.out.println("Error " + error);
               error.printStackTrace();
            }
        }

        return newEntities;
    }

}
