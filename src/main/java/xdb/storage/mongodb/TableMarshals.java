/*
 * Declares an empty class with no fields or methods.
 */
package xdb.storage.mongodb;

public class TableMarshals {
}
