package epos.ui.applications.jobs;

import com.google.inject.Singleton;

/**
 * The algorithm actions of the job list; the job list fetches it before fetching results.
 */
@Singleton
public class AlgorithmActions {
}
