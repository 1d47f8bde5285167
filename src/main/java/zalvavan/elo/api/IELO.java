/*
 * An ELO pairs its URI with metadata typed by the key type K.
 */
package zalvavan.elo.api;

import java.net.URI;

/**
 * An ELO (learning object): its URI and its metadata.
 */
public interface IELO<K> {

	URI getUri();

	IMetadata<K> getMetadata();
}
