/* Stand-in for the host platform's AlgoX/algo API: builds one joined row (right is null when unmatched). */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class JoinFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract RowX join(RowX left, RowX right);

    public abstract RowMeta getResultRowMeta();
}
