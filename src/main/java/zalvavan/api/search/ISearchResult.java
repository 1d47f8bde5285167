/*
 * A search hit exposes only the found ELO's URI and its numeric relevance score, and every
 * implementation is Serializable.
 */
package zalvavan.api.search;

import java.io.Serializable;
import java.net.URI;

/**
 * One hit of a search: the URI of the ELO found and how well it matched.
 */
public interface ISearchResult extends Serializable {

	URI getUri();

	double getRelevance();
}
