/*
 * Two tokenization modes decide how a metadata value is indexed.
 */
package zalvavan.elo.api.metadata;

/**
 * Whether a metadata value is split into words when indexed, or kept as one exact term.
 */
public enum MetadataTokenization {
	TOKENIZED, UNTOKENIZED
}
