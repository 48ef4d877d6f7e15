/* Stand-in for the host's transaction handle; statements commit as they run, so close does nothing. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
