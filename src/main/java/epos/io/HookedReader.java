/*
 * A reader that also receives a callback with what it imported.
 */
package epos.io;

import appcore.io.Reader;

public interface HookedReader<S, T> extends Reader<S, T> {

    public void postImport(T imported);
}
