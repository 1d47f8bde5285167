/*
 * Metadata exposes its set keys and a value container for each key.
 */
package zalvavan.elo.api;

import java.util.Set;

/**
 * The metadata of an ELO: a value for each of its keys.
 */
public interface IMetadata<K> {

	Set<K> getAllMetadataKeys();

	IMetadataValueContainer getMetadataValueContainer(K key);
}
