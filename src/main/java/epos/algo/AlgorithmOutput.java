/*
 * Reads one result field of one algorithm instance. create walks from the concrete class up
 * through its superclasses, so inherited result fields are found too. getEntities reads the field
 * anew on each call and always returns a fresh list.
 */
package epos.algo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * One {@link Output} field of a finished algorithm.
 */
public class AlgorithmOutput {

    private final Field field;
    private final Algorithm algorithm;

    private AlgorithmOutput(Field field, Algorithm algorithm) {
        this.field = field;
        this.algorithm = algorithm;
        field.setAccessible(true);
    }

    public static List<AlgorithmOutput> create(Algorithm algorithm) {
        List<AlgorithmOutput> outputs = new ArrayList<AlgorithmOutput>();
        for (Class<?> c = algorithm.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Output.class)) outputs.add(new AlgorithmOutput(field, algorithm));
            }
        }
        return outputs;
    }

    /** The result entities, empty when the field is not set. */
    public List getEntities() {
        try {
            Object value = field.get(algorithm);
            // A collection is copied, so changing the returned list leaves the algorithm's field
            // untouched.
            if (value instanceof Collection) return new ArrayList((Collection) value);
            if (value != null) return new ArrayList(Collections.singletonList(value));
        } catch (IllegalAccessException ignore) {
        }
        // Reached when the field is null or cannot be read; callers never get null.
        return new ArrayList();
    }
}
