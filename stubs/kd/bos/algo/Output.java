/* Stand-in for the host platform's AlgoX/algo API: a sink that receives a DataSetX's rows at commit time. */
package kd.bos.algo;

import java.io.Serializable;
import java.util.List;

public interface Output extends Serializable {
    void write(RowMeta meta, List<Object[]> rows);
}
