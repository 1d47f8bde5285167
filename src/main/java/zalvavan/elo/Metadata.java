/*
 * A map-backed metadata store in which each setValue wraps the value in a lambda container.
 * Setting a key again replaces its container, and the key keeps its first position in iteration
 * order.
 */
package zalvavan.elo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import zalvavan.elo.api.IMetadata;
import zalvavan.elo.api.IMetadataKey;
import zalvavan.elo.api.IMetadataValueContainer;

/**
 * Metadata that keeps its keys in the order they were first set.
 */
public class Metadata implements IMetadata<IMetadataKey> {

	private final Map<IMetadataKey, IMetadataValueContainer> values = new LinkedHashMap<IMetadataKey, IMetadataValueContainer>();

	public void setValue(IMetadataKey key, Object value) {
		values.put(key, () -> value);
	}

	@Override
	public Set<IMetadataKey> getAllMetadataKeys() {
		return values.keySet();
	}

	@Override
	public IMetadataValueContainer getMetadataValueContainer(IMetadataKey key) {
		// Returns null for a key that was never set.
		return values.get(key);
	}
}
