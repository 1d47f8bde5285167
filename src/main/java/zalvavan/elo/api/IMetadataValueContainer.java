/*
 * Gives access to one stored metadata value, untyped, as an Object.
 */
package zalvavan.elo.api;

public interface IMetadataValueContainer {

	Object getValue();
}
