package epos.workspace;

/**
 * Type of a field the entity master view keeps for a fetch of all entities; nothing runs it.
 */
public class FetchAllTask {
}
