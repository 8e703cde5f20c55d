package epos.algo;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One {@link Input} field of an algorithm: the data chosen for it and how it is set into the
 * algorithm.
 */
public class AlgorithmInput {

    private final Field field;
    private final Input input;
    private Object data;

    private AlgorithmInput(Field field) {
        this.field = field;
        this.input = field.getAnnotation(Input.class);
        // Lets private fields declared in subclasses be read and set.
        field.setAccessible(true);
    }

    public static List<AlgorithmInput> create(Algorithm algorithm) {
        return create(algorithm.getClass());
    }

    static List<AlgorithmInput> create(Class<?> algorithmClass) {
        List<AlgorithmInput> inputs = new ArrayList<AlgorithmInput>();
        // Superclasses are searched too, so inherited inputs count; the subclass's own fields come
        // first.
        for (Class<?> c = algorithmClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Input.class)) inputs.add(new AlgorithmInput(field));
            }
        }
        return inputs;
    }

    private boolean isList() {
        return Collection.class.isAssignableFrom(field.getType());
    }

    /** The class of one input element, the element type of a list field. */
    public Class getInputClass() {
        if (!isList()) return field.getType();
        Type type = field.getGenericType();
        if (type instanceof ParameterizedType) {
            // List<Foo> gives Foo; List<List<X>> gives List. A wildcard, type variable or raw list
            // gives Object, which accepts any element.
            Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (arg instanceof Class) return (Class) arg;
            if (arg instanceof ParameterizedType) return (Class) ((ParameterizedType) arg).getRawType();
        }
        return Object.class;
    }

    public int getMinSize() {
        return input.min();
    }

    public int getMaxSize() {
        // A single field takes at most one element whatever max says; a max of 0 stays 0.
        return isList() ? input.max() : Math.min(1, input.max());
    }

    public String getName() {
        // An empty annotation name falls back to the field name.
        return input.name().length() > 0 ? input.name() : field.getName();
    }

    public String getDescription() {
        return input.description();
    }

    /** The data for this input: a list of elements or a single element. */
    public void setData(Object data) {
        this.data = data;
    }

    /** Checks the number of elements and sets the data into the algorithm's field. */
    public void set(Algorithm algorithm) throws Exception {
        List<Object> elements = new ArrayList<Object>();
        // A collection is flattened into elements, null counts as zero elements and anything else
        // as one.
        if (data instanceof Collection) elements.addAll((Collection) data);
        else if (data != null) elements.add(data);
        if (elements.size() < getMinSize())
            throw new Exception(getName() + " needs at least " + getMinSize() + " element(s)");
        if (elements.size() > getMaxSize())
            throw new Exception(getName() + " takes at most " + getMaxSize() + " element(s)");
        for (Object element : elements) {
            if (!getInputClass().isInstance(element))
                throw new Exception(getName() + " does not accept " + element);
        }
        // A list field gets a new ArrayList, not the collection passed to setData. A single field
        // gets null when no element was given, which passes only with min 0.
        if (isList()) field.set(algorithm, elements);
        else field.set(algorithm, elements.isEmpty() ? null : elements.get(0));
    }
}
