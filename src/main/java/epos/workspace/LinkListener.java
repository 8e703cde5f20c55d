/*
 * Receives the links that were created or removed, one list per call.
 */
package epos.workspace;

import java.util.List;

public interface LinkListener {

    void linksCreated(List<Link> links);

    void linksRemoved(List<Link> links);
}
