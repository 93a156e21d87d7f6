/*
 * Calls the general-ledger balance service with a balance query; the parameter travels as its
 * JSON text (BalanceQueryParam.toString) and rows come back as maps keyed by the selected fields.
 */
package kd.macc.faf.datasync.util;

import java.util.List;
import java.util.Map;

import kd.gl.stub.GlBalanceService;
import kd.macc.faf.datasync.param.BalanceQueryParam;

public class GlServiceHelper {

	private GlServiceHelper() {
	}

	public static List<Map<String, Object>> getBalance(BalanceQueryParam param) {
		return GlBalanceService.getBalance(param.toString());
	}
}
