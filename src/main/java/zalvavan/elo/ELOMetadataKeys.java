/*
 * A fixed set of metadata keys, each pairing an id with whether its value is split into words or
 * matched whole. TYPE, TITLE, AUTHOR and SUBJECT are tokenized, and the rest are kept as exact
 * terms. getKey returns the constant itself, so either form can be passed where an IMetadataKey is
 * wanted.
 */
package zalvavan.elo;

import zalvavan.elo.api.IMetadataKey;
import zalvavan.elo.api.metadata.MetadataTokenization;

/**
 * The well-known metadata keys. Each id, upper-cased, is the name of its field in the index, and
 * is also the name of the string property that holds its value on an ELO node in the repository.
 */
public enum ELOMetadataKeys implements IMetadataKey {

	URI("uri", MetadataTokenization.UNTOKENIZED),
	TYPE("type", MetadataTokenization.TOKENIZED),
	VERSION("version", MetadataTokenization.UNTOKENIZED),
	TITLE("title", MetadataTokenization.TOKENIZED),
	AUTHOR("author", MetadataTokenization.TOKENIZED),
	SUBJECT("subject", MetadataTokenization.TOKENIZED),
	/**
	 * A mixed-case id: its index field name is GRADELEVEL, while RepositoryJcrImpl and Example
	 * read and write the repository property under the id as written, gradeLevel.
	 */
	GRADELEVEL("gradeLevel", MetadataTokenization.UNTOKENIZED),
	FAMILYTAG("familyTag", MetadataTokenization.UNTOKENIZED),
	ISCURRENT("isCurrent", MetadataTokenization.UNTOKENIZED);

	private final String id;
	private final MetadataTokenization tokenization;

	private ELOMetadataKeys(String id, MetadataTokenization tokenization) {
		this.id = id;
		this.tokenization = tokenization;
	}

	public IMetadataKey getKey() {
		return this;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public MetadataTokenization getMetadataTokenization() {
		return tokenization;
	}
}
