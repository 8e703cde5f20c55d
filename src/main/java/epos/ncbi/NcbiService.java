package epos.ncbi;

/**
 * Settings for the NCBI web services: the entrez URL that shows a record and the efetch URL that
 * fetches records.
 */
public interface NcbiService {

	String getNcbiUrl();

	String getNcbiFetchUrl();

}
