/*
 * A minimal ELO that keeps its URI only inside its own Metadata, so getUri reads it back from the
 * URI key and setting that key later changes the URI.
 */
package zalvavan.elo;

import java.net.URI;

import zalvavan.elo.api.IELO;
import zalvavan.elo.api.IMetadataKey;

/**
 * An ELO whose URI is kept as the value of its URI metadata key.
 */
public class ELO implements IELO<IMetadataKey> {

	private final Metadata metadata = new Metadata();

	public ELO(URI uri) {
		metadata.setValue(ELOMetadataKeys.URI, uri);
	}

	@Override
	public URI getUri() {
		// The cast throws ClassCastException if the URI key was later set to a value that is not a
		// URI.
		return (URI) metadata.getMetadataValueContainer(ELOMetadataKeys.URI).getValue();
	}

	@Override
	public Metadata getMetadata() {
		return metadata;
	}
}
