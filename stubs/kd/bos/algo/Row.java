/* Stand-in for the host's data-set row. */
package kd.bos.algo;

public interface Row {
    Object get(int index);

    Object get(String field);
}
