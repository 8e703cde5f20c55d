// Stand-in for appcore's appcore.io.Reader (outside library, not served by any registry).
package appcore.io;

/**
 * Reads data of type T from a source of type S.
 */
public interface Reader<S, T> {

    public T read(S source) throws Exception;
}
