/* Stand-in for the host's query result set: rows read in order. */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    @Override
    void close();
}
