/*
 * Guice module that binds TracService to one inner implementation whose methods return fixed
 * results: empty search lists, a fixed message for every wiki page, -1 for new tickets and null
 * for the base URL, so no remote service is contacted.
 */
package epos.trac;

import com.google.inject.AbstractModule;

import de.unijena.bioinf.trac.SearchHit;
import de.unijena.bioinf.trac.TracService;

import java.util.Collections;
import java.util.List;

public class DummyTracModule extends AbstractModule{
	@Override
	protected void configure() {		
		bind(TracService.class).toInstance(new MockService());
	}
	class MockService implements TracService {
		public List<SearchHit> search(String pattern) {
			return Collections.emptyList();
		}
		public List<SearchHit> search(String pattern, List<String> filter) {
			return Collections.emptyList();
		}
		public String getWikiPage(String page) {
			return "No access to trac system";
		}
		/**
		 * Returns -1 instead of a ticket number and never throws, despite the throws clause.
		 */
		public int createTicket(String subject, String text, String cc) throws Exception {
			return -1;
		}
		public String getBaseURL() {
			return null;
		}
	}
	
}
