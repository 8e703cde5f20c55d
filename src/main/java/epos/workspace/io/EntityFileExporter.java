package epos.workspace.io;

/**
 * Names the log category of the entity export to files.
 */
public class EntityFileExporter {
}
