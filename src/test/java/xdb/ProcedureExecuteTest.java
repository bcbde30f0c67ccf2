/*
 * Checks that execute runs a procedure asynchronously on an XdbThread inside the procedure's own
 * transaction. The future carries out the running thread, and the test waits up to 10 seconds for
 * it.
 */
package xdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ProcedureExecuteTest {
    @Test
    void executeRunsTheProcedureInATransactionOnAnXdbThread() throws Exception {
        CompletableFuture<Thread> ran = new CompletableFuture<>();
        new Procedure() {
            @Override
            protected boolean process() {
                // If this assertion fails, the future is never completed, so the test then fails
                // on the 10 second timeout.
                assertEquals(this.getTxn(), Transaction.get());
                ran.complete(Thread.currentThread());
                return true;
            }
        }.execute();
        Thread t = ran.get(10, TimeUnit.SECONDS);
        assertTrue(t instanceof XdbThread, t.getName());
    }
}
