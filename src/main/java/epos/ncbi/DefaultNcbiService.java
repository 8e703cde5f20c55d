package epos.ncbi;

import epos.Preferences;

/**
 * NCBI settings of the running program: the user's e-mail and the tool name that NCBI asks
 * clients to send, and the service URLs. The URLs start from the stored preferences
 * ("ncbi.ncbiUrl", "ncbi.ncbiFetchUrl") or, when none are stored, the defaults.
 */
public class DefaultNcbiService implements NcbiService {

	/**
	 * Ends with "db=", so the database name is appended directly.
	 */
	public static final String DEFAULT_NCBI_URL = "http://www.ncbi.nlm.nih.gov/sites/entrez?cmd=retrieve&db=";
	/**
	 * Ends with '?', so the query parameters are appended directly.
	 */
	public static final String DEFAULT_NCBI_FETCH_URL = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?";

	private String email;
	private String tool;
	private String ncbiUrl;
	private String ncbiFetchUrl;

	public DefaultNcbiService(String email, String tool) {
		this.email = email;
		this.tool = tool;
		// Preferences are read once here. Later preference changes do not reach this instance, and
		// the setters change only this instance.
		this.ncbiUrl = Preferences.get("ncbi.ncbiUrl", DEFAULT_NCBI_URL);
		this.ncbiFetchUrl = Preferences.get("ncbi.ncbiFetchUrl", DEFAULT_NCBI_FETCH_URL);
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * No setter; the tool name is fixed at construction.
	 */
	public String getTool() {
		return tool;
	}

	public String getNcbiUrl() {
		return ncbiUrl;
	}

	public void setNcbiUrl(String ncbiUrl) {
		this.ncbiUrl = ncbiUrl;
	}

	public String getNcbiFetchUrl() {
		return ncbiFetchUrl;
	}

	public void setNcbiFetchUrl(String ncbiFetchUrl) {
		this.ncbiFetchUrl = ncbiFetchUrl;
	}

}
