package xtable;

/**
 * Loaded by Xdb.start; registers every table of the program.
 */
public final class _Tables_ {
	static {
		// Runs once, when the class loads, so each table registers once.
		xdb.Xdb.register(Role.getTable());
		xdb.Xdb.register(Item.getTable());
	}
}
