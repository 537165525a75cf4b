/*
 * Immutable code and display-name pair that master-code list queries return.
 */
package dalmelia.ccustoms.ncustoms.master;

public record MasterCodeOption(String code, String name) {}
