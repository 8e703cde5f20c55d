/*
 * Searches items of type T with a text query and returns each hit paired with its score.
 */
package epos.workspace;

import java.util.List;

public interface SearchService<T> {

    /**
     * Hits for the query, best first.
     */
    List<SearchResult<T>> search(String query) throws StorageServiceException;

    /**
     * Immutable pair of one hit and the score the search gave it.
     */
    public static class SearchResult<T> {

        private final T hit;
        private final float score;

        public SearchResult(T hit, float score) {
            this.hit = hit;
            this.score = score;
        }

        public T getHit() {
            return hit;
        }

        /**
         * From 0 to 1.
         */
        public float getScore() {
            return score;
        }
    }
}
