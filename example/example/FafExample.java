/*
 * The host's part of a run: points the stand-in platform at an H2 in-memory database, creates the
 * tables, seeds the configuration and source data, then runs each job from its own entry point and
 * prints what it wrote.
 */
package example;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.datasource.dynamic.BcmDataSource;
import kd.macc.faf.datasync.FAFDataSyncDTO;
import kd.macc.faf.datasync.FAFLazyAlgoXQueryTask;
import kd.macc.faf.datasync.exec.AlgoXExecutor;
import kd.macc.faf.datasync.exec.AlgoXSummaryExecutor;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.param.BalanceQueryParam;
import kd.macc.faf.datasync.task.FAFInvocationInterfaceTask;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.summary.FAFSummaryDataHelper;

public class FafExample {

	/**
	 * These two org ids and two period ids scope every job below: they are passed to
	 * DataExtractingDTO, DataSyncParams and the ledger task.
	 */
	public static final Set<Long> ORGS = Set.of(1001L, 1002L);
	public static final Set<Long> PERIODS = Set.of(3001L, 3002L);

	/** Creates the tables and seeds the example records in the stand-in database. */
	public static void setUp() {
		// The schema script runs before the example script because the seeded rows are inserted
		// into the tables it creates.
		DB.execute(DBRoute.of("fias"), "RUNSCRIPT FROM 'classpath:faf-schema.sql'");
		DB.execute(DBRoute.of("fias"), "RUNSCRIPT FROM 'classpath:faf-example.sql'");
	}

	/**
	 * Copies every result row into a list of column values in column order, so callers can print
	 * rows or count them with size(). JDBC columns are numbered from 1, so the loop runs from 1 to
	 * the column count.
	 */
	public static List<List<Object>> rows(String sql) {
		return DB.query(DBRoute.of("fias"), sql, new Object[0], rs -> {
			List<List<Object>> list = new ArrayList<>();
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				List<Object> row = new ArrayList<>(n);
				for (int i = 1; i <= n; i++) {
					row.add(rs.getObject(i));
				}
				list.add(row);
			}
			return list;
		});
	}

	private static void print(String title, String sql) {
		System.out.println("== " + title);
		rows(sql).forEach(System.out::println);
	}

	public static void main(String[] args) {
		setUp();
		// Model 1 is used for the consolidation sync, the summaries and lazy task 9. Model 2 is
		// used for the ledger task and lazy tasks 7 and 8.
		DynamicObject model = BusinessDataServiceHelper.loadSingle(1L, "pa_analysismodel");
		DynamicObject glModel = BusinessDataServiceHelper.loadSingle(2L, "pa_analysismodel");
		DataExtractingDTO dto = new DataExtractingDTO(ORGS, PERIODS);

		AlgoXExecutor executor = new AlgoXExecutor(model, dto);
		executor.exec(BusinessDataServiceHelper.loadSingle(701L, "pa_datasyncscheme"));
		// Each job session is committed before t_pa_m1_d is read, so the printout shows the rows
		// those jobs wrote.
		executor.getSessions().forEach(JobSession::commit);
		print("consolidation sync: detail rows (org, period, account, entity, year, period, amount, occur)",
				"select forg, fperiod, faccount, fbcmentity, fbcmyear, fbcmperiod, famount, foccur from t_pa_m1_d order by forg, fperiod");

		DataSyncParams params = new DataSyncParams();
		params.setOrgIdSet(ORGS);
		params.setPeriodIdSet(PERIODS);
		// The summary executor takes the same org and period sets through DataSyncParams, and each
		// session that exec returns is committed before the summary table is printed.
		new AlgoXSummaryExecutor(model, params).exec().forEach(JobSession::commit);
		print("summary: summary rows (id, org, period, account, amount, occur)",
				"select fid, forg, fperiod, faccount, famount, foccur from t_pa_m1 order by forg, fperiod");
		print("summary: detail summary ids", "select fid, fsummaryid from t_pa_m1_d order by forg, fperiod");

		// Adds one more detail row for org 1001, period 3001, account 901, with amount 5 and occur
		// 1. The summary then runs again, and its rows can be compared with the first printout.
		DB.execute(DBRoute.of("fias"), "insert into t_pa_m1_d (fid, forg, fperiod, faccount, fbcmentity, fbcmyear, fbcmperiod,"
				+ " famount, foccur) values (1, 1001, 3001, 901, 'E01', '2024', 'M01', 5, 1)");
		new AlgoXSummaryExecutor(model, params).exec().forEach(JobSession::commit);
		print("second summary with one more detail row: summary rows (id, org, period, account, amount, occur)",
				"select fid, forg, fperiod, faccount, famount, foccur from t_pa_m1 order by forg, fperiod");

		// The lock is taken with tryLock(0) before it is handed to summary. The printout then
		// tries a fresh lock on the same key to show whether the lock is free again.
		DLock lock = DLock.create("faf/example");
		lock.tryLock(0);
		new FAFSummaryDataHelper("example").summary(model, dto, lock);
		DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);
		System.out.println("== incremental summary: cache FAF|example = " + cache.get("FAF|example")
				+ ", lock free again = " + DLock.create("faf/example").tryLock(0));

		DynamicObject glScheme = BusinessDataServiceHelper.loadSingle(702L, "pa_datasyncscheme");
		// The ledger task is built from model 2, scheme 702 and time type PERIOD, with null start
		// and end dates. Its boolean result is printed with the saved detail rows.
		boolean glData = new FAFInvocationInterfaceTask(new FAFDataSyncDTO(glModel, glScheme, dto.getOrgIds(),
				dto.getPeriodIds(), TimeTypeEnum.PERIOD.getCode(), null, null)).executeGlInvocationTask();
		print("ledger task (returned " + glData + "): saved records (org, period, account, scene, endlocal, debitlocal, dcamount)",
				"select forg, fperiod, fglaccount, fscene, fendlocal, fdebitlocal, fdcamount from t_pa_m2_d order by forg, fperiod, fglaccount");

		// Lazy task 7 runs while no lock is held, and its outcome is then read from cache key
		// "FAF|7".
		new FAFLazyAlgoXQueryTask(7L, cache, glModel, dto).run();
		System.out.println("== lazy task, lock free: cache FAF|7 = " + cache.get("FAF|7"));
		print("lazy task: summary rows (org, period, account, scene, endlocal, dcamount)",
				"select forg, fperiod, fglaccount, fscene, fendlocal, fdcamount from t_pa_m2 order by forg, fperiod, fglaccount");
		// This lock on "faf/pa_m2_d" is held while task 8 runs on model 2. A KDBizException thrown
		// by run is caught and printed with "FAF|8". The finally block releases the lock so that
		// later steps can take it.
		DLock other = DLock.create("faf/" + "pa_m2_d");
		other.tryLock(0);
		try {
			new FAFLazyAlgoXQueryTask(8L, cache, glModel, dto).run();
		} catch (KDBizException e) {
			System.out.println("== lazy task, lock held by another task: " + e.getMessage() + "; cache FAF|8 = " + cache.get("FAF|8"));
		} finally {
			other.unlock();
		}

		// Removes mapping row 4 before task 9 runs on model 1. The printout then shows task 9's
		// cache entry, whether "faf/pa_m1_d" can be locked again, and how many detail rows remain.
		DB.execute(DBRoute.of("fias"), "delete from t_faf_cmdimmapping where fid = 4");
		new FAFLazyAlgoXQueryTask(9L, cache, model, dto).run();
		System.out.println("== lazy task whose sync fails: cache FAF|9 = " + cache.get("FAF|9") + ", lock free again = "
				+ DLock.create("faf/pa_m1_d").tryLock(0) + ", detail rows left = " + rows("select fid from t_pa_m1_d").size());

		// The data source is read from config 401. Its number, model number, scenario members and
		// filter count are printed.
		BcmDataSource dataSource = new BcmDataSource(BusinessDataServiceHelper.loadSingle(401L, "pa_datasourceconfig"));
		System.out.println("== data source " + dataSource.getNumber() + ": model " + dataSource.getModelNum() + ", scenarios "
				+ dataSource.getScenarioMembers() + ", filters " + dataSource.getFilters().size());
		// A query parameter is built by hand with org 1001, period 3001 and the single selector
		// "account", then printed through its toString.
		BalanceQueryParam param = new BalanceQueryParam();
		param.setOrgId(1001L);
		param.setPeriodId(3001L);
		param.addSelector("account");
		System.out.println("== balance query param: " + param);
	}
}
