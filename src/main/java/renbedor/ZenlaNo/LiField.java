/*
 * Declares LiField, an interface with no methods, constants or nested types.
 */
package renbedor.ZenlaNo;

public interface LiField {

}
