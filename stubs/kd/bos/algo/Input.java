/* Stand-in for the host platform's AlgoX/algo API: a source of rows for JobSession.fromInput, read at commit time. */
package kd.bos.algo;

import java.io.Serializable;

public interface Input extends Serializable {
    RowMeta getRowMeta();

    DataSet read();
}
