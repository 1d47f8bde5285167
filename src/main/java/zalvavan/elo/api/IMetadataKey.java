/*
 * A metadata key supplies its id and its tokenization rule.
 */
package zalvavan.elo.api;

import zalvavan.elo.api.metadata.MetadataTokenization;

public interface IMetadataKey {

	String getId();

	MetadataTokenization getMetadataTokenization();
}
