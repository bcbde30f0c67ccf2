/*
 * Side-effecting visitor over the five GmCmdResult types, with LOGGER as a shared logging
 * instance. The andThen combinators chain visitors. The first runs this visitor and then the
 * other. The second runs this visitor for its effect and returns the other visitor's value, so
 * logging can sit in front of a formatter. An exception from this visitor stops the chain before
 * the other visitor runs.
 */
package gm;

public interface GmCmdResultVistor {
    /**
     * Created once when the interface initializes and shared by every user.
     */
    GmCmdResultVistor LOGGER = new GmCmdResultLogger();
    
    void visit(GmCmdResult.Ok r);
    void visit(GmCmdResult.Exception r);
    void visit(GmCmdResult.Error r);
    void visit(GmCmdResult.CommonError r);
    void visit(GmCmdResult.Exit r);
    
    default GmCmdResultVistor andThen(GmCmdResultVistor another) {
        // Captured here because inside the anonymous class, this would refer to the new visitor.
        GmCmdResultVistor self = this;
        return new GmCmdResultVistor() {
            
            @Override
            public void visit(GmCmdResult.Exit r) {
                self.visit(r);
                another.visit(r);
            }
            
            @Override
            public void visit(GmCmdResult.Error r) {
                self.visit(r);
                another.visit(r);
            }
            
            @Override
            public void visit(GmCmdResult.CommonError r) {
                self.visit(r);
                another.visit(r);
            }
            
            @Override
            public void visit(GmCmdResult.Exception r) {
                self.visit(r);
                another.visit(r);
            }
            
            @Override
            public void visit(GmCmdResult.Ok r) {
                self.visit(r);
                another.visit(r);
            }
        };
    }

    default <R> GmCmdResultVistorR<R> andThen(GmCmdResultVistorR<R> another) {
        GmCmdResultVistor self = this;
        return new GmCmdResultVistorR<R>() {
            @Override
            public R visit(GmCmdResult.Exit r) {
                self.visit(r);
                // Only the second visitor's return value is produced; this visitor contributes
                // side effects alone.
                return another.visit(r);
            }

            @Override
            public R visit(GmCmdResult.Error r) {
                self.visit(r);
                return another.visit(r);
            }

            @Override
            public R visit(GmCmdResult.CommonError r) {
                self.visit(r);
                return another.visit(r);
            }

            @Override
            public R visit(GmCmdResult.Exception r) {
                self.visit(r);
                return another.visit(r);
            }

            @Override
            public R visit(GmCmdResult.Ok r) {
                self.visit(r);
                return another.visit(r);
            }
        };
    }
    
}
