/*
 * Tests that GmProcedure turns each outcome of a registered command into a GmCmdResult, and that a
 * failing command undoes its table writes. start brings up one xdb instance on a temporary
 * directory and then registers the nested Cmds module. The call helper looks up "p." plus a
 * command name, wraps the command and its arguments in a GmProcedure and runs it synchronously.
 * The tests then read the outcome back through getResult.
 */
package gm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gm.annotation.Cmd;
import gm.annotation.Module;
import gm.annotation.Param;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xdb.TestXdb;

class GmProcedureTest {
    /**
     * The module name "p" is the prefix under which every command below is looked up, for example
     * "p.value".
     */
    @Module(name = "p")
    public static class Cmds {
        @Cmd
        public Object value() {
            return 7;
        }

        @Cmd
        public Object none() {
            return null;
        }

        @Cmd
        public Object result() {
            return GmCmdResult.error(3, "e");
        }

        @Cmd
        public Object gm() {
            // results expects a GmException to come back as GmCmdResult.Error carrying its message
            // "bad". The plain runtime exception in fail instead comes back as
            // GmCmdResult.Exception.
            throw new GmException("bad");
        }

        @Cmd
        public Object fail() {
            throw new IllegalStateException();
        }

        @Cmd
        public Object write(@Param(name = "fail") boolean fail) {
            // The insert happens before the possible throw, so errorRollsBack can check that key 9
            // is absent after the failing run.
            xtable.Role.getTable().insert(9L, new xbean.Role());
            if (fail) {
                throw new GmException("undo");
            }
            return null;
        }
    }

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        TestXdb.start(TestXdb.conf(TestXdb.bdb(dir)));
        Metas.INSTANCE.registerModule(Cmds.class);
    }

    /**
     * The boolean from call() is discarded here; callers read the outcome from getResult on the
     * returned procedure.
     */
    static GmProcedure call(String cmd, Object... params) {
        GmProcedure p = new GmProcedure(Metas.INSTANCE.getCmd("p." + cmd), params);
        p.call();
        return p;
    }

    @Test
    void results() {
        GmCmdResult value = call("value").getResult();
        assertEquals(7, ((GmCmdResult.Ok) value).result);
        assertSame(Metas.INSTANCE.getCmd("p.value"), value.getCmd());
        assertNull(((GmCmdResult.Ok) call("none").getResult()).result);
        assertEquals(3, ((GmCmdResult.Error) call("result").getResult()).code);
        GmCmdResult error = call("gm").getResult();
        assertEquals("bad", ((GmCmdResult.Error) error).msg);
        assertSame(Metas.INSTANCE.getCmd("p.gm"), error.getCmd());
        assertTrue(((GmCmdResult.Exception) call("fail").getResult()).exception instanceof IllegalStateException);
    }

    @Test
    void errorRollsBack() {
        // Built directly rather than through call so that the boolean from call() can be asserted.
        // The single argument true fills the "fail" parameter.
        GmProcedure failed = new GmProcedure(Metas.INSTANCE.getCmd("p.write"), new Object[] {true});
        assertFalse(failed.call());
        assertNull(xtable.Role.getTable().select(9L));
        // The same insert of key 9 then commits once fail is false, which shows the earlier
        // rollback left no record behind.
        assertTrue(call("write", false).getResult() instanceof GmCmdResult.Ok);
        assertNotNull(xtable.Role.getTable().select(9L));
    }
}
