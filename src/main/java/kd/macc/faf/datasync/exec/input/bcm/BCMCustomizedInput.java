/*
 * Engine input reading one consolidation query. At read time the request's filters of one dimension
 * narrow each other to their common members (none left matches nothing), and are handed with the
 * fixed members to the consolidation query service, which returns the RowMeta's columns ("_faf_FMoney" being the amount).
 */
package kd.macc.faf.datasync.exec.input.bcm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bcm.stub.BcmQueryService;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.RowMeta;

public class BCMCustomizedInput implements Input {

	private static final long serialVersionUID = 1L;

	private final RowMeta rowMeta;

	private final BcmApiRequest request;

	public BCMCustomizedInput(RowMeta rowMeta, BcmApiRequest request) {
		this.rowMeta = rowMeta;
		this.request = request;
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public DataSet read() {
		Map<String, Set<String>> merged = new LinkedHashMap<>();
		for (BcmApiFilter filter : request.getFilters()) {
			Set<String> members = merged.putIfAbsent(filter.getDimNumber(), new LinkedHashSet<>(filter.getVal()));
			if (members != null) {
				members.retainAll(filter.getVal());
			}
		}
		Map<String, List<String>> filters = new LinkedHashMap<>();
		merged.forEach((dim, members) -> filters.put(dim, new ArrayList<>(members)));
		List<Object[]> rows = BcmQueryService.query(request.getModelNum(), request.getFixDim(), filters,
				rowMeta.getFieldNames());
		return new ListDataSet(rowMeta, rows);
	}
}
