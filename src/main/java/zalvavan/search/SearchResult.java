/*
 * Immutable hit record holding an elo's URI, its version name and the Lucene score that
 * SearchEngine passes as relevance.
 */
package zalvavan.search;

import java.net.URI;

import zalvavan.api.search.ISearchResult;

public class SearchResult implements ISearchResult {

	private static final long serialVersionUID = -4682993580882632600L;

	private final URI uri;
	private final String version;
	private final double relevance;

	public SearchResult(URI uri,String version, double relevance) {
		this.uri = uri;
		this.version = version;
		this.relevance = relevance;
	}

	@Override
	public String toString() {
		// Leaves the version out and shows only URI and relevance.
		return new StringBuilder().append("{").append("uri=").append(this.getUri()).append(", relevance=")
				.append(this.getRelevance()).append("}").toString();
	}

	@Override
	public URI getUri() {
		return uri;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public double getRelevance() {
		return relevance;
	}

}
