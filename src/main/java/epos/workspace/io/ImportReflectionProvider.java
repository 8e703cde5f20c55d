package epos.workspace.io;

import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

/**
 * Reflection for reading exported entities: each is made through its no-argument constructor, so
 * fields the export does not hold keep the values a new entity has.
 */
public class ImportReflectionProvider extends PureJavaReflectionProvider {
}
