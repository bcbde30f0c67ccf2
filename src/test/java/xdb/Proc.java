package xdb;

import java.util.function.BooleanSupplier;

/**
 * Runs a lambda as the process of a Procedure and returns what call returns.
 */
final class Proc {
    /**
     * Returns call()'s result, which the tests read as whether the transaction committed.
     */
    static boolean call(BooleanSupplier process) {
        return new Procedure() {
            @Override
            protected boolean process() {
                return process.getAsBoolean();
            }
        }.call();
    }
}
