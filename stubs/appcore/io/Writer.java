// Stand-in for appcore's appcore.io.Writer (outside library, not served by any registry).
package appcore.io;

/**
 * Writes data of type S to a target of type T.
 */
public interface Writer<S, T> {

    public void write(S data, T target) throws Exception;
}
