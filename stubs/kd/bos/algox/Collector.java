/* Stand-in for the host platform's AlgoX/algo API: receives the rows a function emits. */
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}
