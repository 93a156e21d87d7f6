/*
 * Runs each job of the analysis-model pipeline end to end on the example's H2 fixtures:
 * consolidation sync into detail tables, summary into summary tables, lazy tasks that do both
 * under a model lock, and the ledger invocation task. Every test starts from a dropped and rebuilt
 * database, then edits a fixture row, constraint or column with plain SQL before calling the job,
 * so each case differs from the example by one change. Results are read back with SQL and compared
 * as row lists, with decimals at scale 10 as the columns store them. Task status is read from the
 * FAF distributed cache under keys "FAF|" plus the task id or name.
 */
package kd.macc.faf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.FafExample;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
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
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.faf.datasync.exec.func.SyncMapFunction;
import kd.macc.faf.datasync.param.BalanceQueryParam;
import kd.macc.faf.datasync.task.FAFInvocationInterfaceTask;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.FAFSummarySceneEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.summary.FAFSummaryDataHelper;

/** Each job through its own entry point, on the example's configuration, plus the rules and error paths it rests on. */
class FafJobsTest {

	/**
	 * One org and period scope shared by the sync, summary and lazy-task tests; the ledger task
	 * takes its org and period ids from it too.
	 */
	private final DataExtractingDTO dto = new DataExtractingDTO(FafExample.ORGS, FafExample.PERIODS);
	/**
	 * Status cache the jobs write to; tests read "FAF|<id>" keys from it, expecting
	 * "summarySuccess" or a message starting with "error:".
	 */
	private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);

	@BeforeEach
	void setUp() {
		// Drops every table before setUp recreates the fixtures, so rows, constraints and added
		// columns from one test cannot reach the next.
		sql("DROP ALL OBJECTS");
		FafExample.setUp();
	}

	private static void sql(String sql) {
		DB.execute(DBRoute.of("fias"), sql);
	}

	private static List<List<Object>> rows(String sql) {
		return FafExample.rows(sql);
	}

	private static DynamicObject load(long id, String entity) {
		return BusinessDataServiceHelper.loadSingle(id, entity);
	}

	/**
	 * Acquiring with zero wait succeeds only if nothing still holds the lock; it is released at
	 * once so the check itself leaves nothing held.
	 */
	private static void assertLockFree(String name) {
		DLock lock = DLock.create(name);
		assertTrue(lock.tryLock(0));
		lock.unlock();
	}

	/**
	 * Syncs model 1 with scheme 701, then commits every session the executor opened before the
	 * assertions read the tables.
	 */
	private void syncBcm() {
		AlgoXExecutor executor = new AlgoXExecutor(load(1L, "pa_analysismodel"), dto);
		executor.exec(load(701L, "pa_datasyncscheme"));
		executor.getSessions().forEach(JobSession::commit);
	}

	private void summarise(long modelId, boolean execCalc) {
		summarise(modelId, execCalc, FafExample.PERIODS);
	}

	/**
	 * Summarises the given model over the example's orgs and the given periods; execCalc decides
	 * whether calculation measures are recomputed, and each returned session is committed.
	 */
	private void summarise(long modelId, boolean execCalc, Set<Long> periods) {
		DataSyncParams params = new DataSyncParams();
		params.setOrgIdSet(FafExample.ORGS);
		params.setPeriodIdSet(periods);
		params.setExecCalc(execCalc);
		new AlgoXSummaryExecutor(load(modelId, "pa_analysismodel"), params).exec().forEach(JobSession::commit);
	}

	@Test
	void bcmSyncWritesMappedMembersAndMeasureColumns() {
		syncBcm();
		assertEquals(List.of(List.of(1001L, 3001L, 901L, "E01", new BigDecimal("100.0000000000"), new BigDecimal("10.0000000000")),
				List.of(1001L, 3002L, 901L, "E01", new BigDecimal("120.0000000000"), new BigDecimal("20.0000000000")),
				List.of(1002L, 3001L, 902L, "E02", new BigDecimal("300.0000000000"), new BigDecimal("30.0000000000")),
				List.of(1002L, 3002L, 902L, "E02", new BigDecimal("340.0000000000"), new BigDecimal("40.0000000000"))),
				rows("select forg, fperiod, faccount, fbcmentity, famount, foccur from t_pa_m1_d order by forg, fperiod"));
	}

	@Test
	void bcmSyncIsNarrowedByTheDataSourceFilterOfTheSameDimension() {
		// Adds an Entity dimension and a filter entry keeping only member E01; the sync then
		// yields just org 1001's two periods, 100 and 120.
		sql("insert into t_bcm_dimension values (603, 'Entity')");
		sql("insert into t_pa_datasourceconfig_entryentityfilterapi values (3, 401, 3, 603, '{\"members\":[{\"number\":\"E01\",\"scope\":\"10\"}]}')");
		syncBcm();
		assertEquals(List.of(List.of(1001L, new BigDecimal("100.0000000000")), List.of(1001L, new BigDecimal("120.0000000000"))),
				rows("select forg, famount from t_pa_m1_d order by fperiod"));
	}

	@Test
	void bcmSyncRefusesADimensionWithoutConsolidationMapping() {
		// Removing one dimension mapping row leaves the mappings short, and the sync fails with
		// that message.
		sql("delete from t_faf_cmdimmapping where fid = 4");
		KDBizException e = assertThrows(KDBizException.class, this::syncBcm);
		assertEquals("import dimension setting not match size.", e.getMessage());
	}

	@Test
	void summaryTotalsDetailRowsAndASecondRunUpdatesTheSummaryRow() {
		syncBcm();
		summarise(1L, true);
		// The first run gives one summary row per org and period, and the not-exists query proves
		// every detail row points at an existing summary row.
		assertEquals(4, rows("select * from t_pa_m1").size());
		assertEquals(List.of(), rows("select fid from t_pa_m1_d d where not exists (select 1 from t_pa_m1 s where s.fid = d.fsummaryid)"));

		// A fifth detail row for 1001/3001 adds 5 and 1, so totals become 100+5=105 and 10+1=11;
		// the count stays 4 because the existing summary row is updated rather than a new one
		// inserted.
		sql("insert into t_pa_m1_d (fid, forg, fperiod, faccount, fbcmentity, fbcmyear, fbcmperiod, famount, foccur)"
				+ " values (1, 1001, 3001, 901, 'E01', '2024', 'M01', 5, 1)");
		summarise(1L, true);
		assertEquals(List.of(List.of(new BigDecimal("105.0000000000"), new BigDecimal("11.0000000000"))),
				rows("select famount, foccur from t_pa_m1 where forg = 1001 and fperiod = 3001"));
		assertEquals(4, rows("select * from t_pa_m1").size());
	}

	/** A year-to-date measure ytd of endlocal on the ledger model. */
	private static void addYearToDateMeasure() {
		// Registers ytd as a calculation measure of model 2 and adds an fytd column to both the
		// summary and the detail table.
		sql("insert into t_pa_measure values (214, 'ytd', 'Ending balance to date', '2', '1', 102, 'periodyear', 211)");
		sql("insert into t_pa_analysismodel_measure_entry values (14, 2, 4, 214)");
		sql("alter table t_pa_m2 add fytd DECIMAL(23,10)");
		sql("alter table t_pa_m2_d add fytd DECIMAL(23,10)");
	}

	@Test
	void importSummaryOfALaterPeriodAccumulatesTheEarlierPeriodsOfTheYear() {
		addYearToDateMeasure();
		assertTrue(runLedgerTask());
		// Each period is summarised alone; for 3002 the period filter is widened to the year's
		// earlier periods, so ytd sums endlocal of 3001 and 3002: 35 + 35 = 70, while 3001 alone
		// gives 35.
		for (long period = 3001; period <= 3002; period++) {
			new FAFSummaryDataHelper("import" + period, FAFSummarySceneEnum.IMPORT_DATA)
					.summary(load(2L, "pa_analysismodel"), new DataExtractingDTO(FafExample.ORGS, Set.of(period)), null);
		}
		assertEquals(List.of(List.of(new BigDecimal("35.0000000000")), List.of(new BigDecimal("70.0000000000"))),
				rows("select fytd from t_pa_m2 where forg = 1001 and fglaccount = 901 order by fperiod"));
	}

	@Test
	void summaryWithCalculationOffKeepsTheStoredCalculationValues() {
		addYearToDateMeasure();
		assertTrue(runLedgerTask());
		// The first run stores ytd 35 for 1001/3001/901; the extra detail row then raises endlocal
		// to 35+5=40.
		summarise(2L, true);
		sql("insert into t_pa_m2_d (fid, forg, fperiod, fglaccount, fscene, fendlocal) values (1, 1001, 3001, 901, 'ACT', 5)");
		// With calculation off, the update lists only ordinary measures, so fytd is not written
		// and keeps 35 although its base has grown to 40.
		summarise(2L, false);
		assertEquals(List.of(List.of(new BigDecimal("40.0000000000"), new BigDecimal("35.0000000000"))),
				rows("select fendlocal, fytd from t_pa_m2 where forg = 1001 and fperiod = 3001 and fglaccount = 901"));
	}

	@Test
	void summaryWithCalculationAndNoPeriodsFiltersByOrganisationOnly() {
		addYearToDateMeasure();
		assertTrue(runLedgerTask());
		// With an empty period set there is nothing to widen, and the test expects all five ledger
		// summary rows.
		summarise(2L, true, Set.of());
		assertEquals(5, rows("select * from t_pa_m2").size());
	}

	@Test
	void incrementalSummaryReportsSuccessAndReleasesTheLock() {
		syncBcm();
		// The caller holds the lock before the summary starts; the helper has to release it once
		// it finishes.
		DLock lock = DLock.create("faf/test");
		assertTrue(lock.tryLock(0));
		// Without a scene argument the helper reports its status under its name, t1.
		new FAFSummaryDataHelper("t1").summary(load(1L, "pa_analysismodel"), dto, lock);
		assertEquals("summarySuccess", cache.get("FAF|t1"));
		assertLockFree("faf/test");
		assertEquals(4, rows("select * from t_pa_m1").size());
	}

	@Test
	void failedSummaryReportsTheErrorReleasesTheLockAndRollsBackInSyncScene() {
		syncBcm();
		// The check constraint rejects any non-negative amount, so writing a summary row with
		// these positive totals fails.
		sql("alter table t_pa_m1 add constraint no_totals check (famount < 0)");
		DLock lock = DLock.create("faf/test2");
		assertTrue(lock.tryLock(0));
		new FAFSummaryDataHelper("t2", FAFSummarySceneEnum.SYNC_DATA).summary(load(1L, "pa_analysismodel"), dto, lock);
		assertTrue(cache.get("FAF|t2").startsWith("error:"));
		assertLockFree("faf/test2");
		// In the sync scene the failure clears the summary link of the scope's detail rows,
		// leaving only fsummaryid 0, which matches the rollback update FAFSummaryDataDTO builds.
		assertEquals(List.of(List.of(0L)), rows("select distinct fsummaryid from t_pa_m1_d"));
	}

	@Test
	void summaryThatFailsBeforeItsJobStartsReleasesTheLock() {
		syncBcm();
		// The existing detail rows passed this constraint, so their hash is null; it only fails
		// once the summary tries to store a hash, and the lock must still be freed.
		sql("alter table t_pa_m1_d add constraint no_hash check (fdimhash is null)");
		DLock lock = DLock.create("faf/test3");
		assertTrue(lock.tryLock(0));
		assertThrows(IllegalStateException.class, () -> new FAFSummaryDataHelper("t3").summary(load(1L, "pa_analysismodel"), dto, lock));
		assertLockFree("faf/test3");
	}

	@Test
	void lazyTaskSyncsAndSummarisesUnderTheModelLock() {
		// Task id 1 is also its cache key; one run writes the four detail rows and the four
		// summary rows.
		new FAFLazyAlgoXQueryTask(1L, cache, load(1L, "pa_analysismodel"), dto).run();
		assertEquals(4, rows("select * from t_pa_m1_d").size());
		assertEquals(4, rows("select * from t_pa_m1").size());
		assertEquals("summarySuccess", cache.get("FAF|1"));
		// The model lock is named after the detail entity of model 1, pa_m1_d.
		assertLockFree("faf/pa_m1_d");
	}

	@Test
	void lazyTaskRunTwiceOnTheLedgerModelReplacesTheScopeAndLinksEveryDetailRow() {
		// The second task covers the same scope, so it must replace rather than add: counts stay
		// at 5 with endlocal totalling 33, and no detail row is left pointing at a missing summary
		// row.
		for (long task = 4; task <= 5; task++) {
			new FAFLazyAlgoXQueryTask(task, cache, load(2L, "pa_analysismodel"), dto).run();
			assertEquals("summarySuccess", cache.get("FAF|" + task));
		}
		assertEquals(5, rows("select * from t_pa_m2_d").size());
		assertEquals(List.of(List.of(5L, new BigDecimal("33.0000000000"))), rows("select count(*), sum(fendlocal) from t_pa_m2"));
		assertEquals(List.of(), rows("select fid from t_pa_m2_d d where not exists (select 1 from t_pa_m2 s where s.fid = d.fsummaryid)"));
	}

	@Test
	void lazyTaskIsRefusedWhileAnotherTaskHoldsTheLock() {
		// Holds the model's lock as another task would; the finally block releases it so later
		// tests are not blocked, since dropping the database does not free locks.
		DLock other = DLock.create("faf/pa_m1_d");
		assertTrue(other.tryLock(0));
		try {
			assertThrows(KDBizException.class, () -> new FAFLazyAlgoXQueryTask(2L, cache, load(1L, "pa_analysismodel"), dto).run());
			assertTrue(cache.get("FAF|2").startsWith("error:"));
			// A refused task writes no detail rows and still reports its error in the cache under
			// its id.
			assertEquals(0, rows("select * from t_pa_m1_d").size());
		} finally {
			other.unlock();
		}
	}

	@Test
	void lazyTaskWhoseSyncFailsCachesTheMessageFreesTheLockAndDeletesTheScope() {
		syncBcm();
		// A detail row for org 1003 is placed beside the synced rows, then the sync is made to
		// fail by removing a mapping.
		sql("insert into t_pa_m1_d (fid, forg, fperiod) values (1, 1003, 3001)");
		sql("delete from t_faf_cmdimmapping where fid = 4");
		new FAFLazyAlgoXQueryTask(3L, cache, load(1L, "pa_analysismodel"), dto).run();
		assertEquals("error:import dimension setting not match size.", cache.get("FAF|3"));
		assertLockFree("faf/pa_m1_d");
		// The failed task deletes the rows of its scope, taking the synced rows of 1001 and 1002
		// but leaving 1003's row.
		assertEquals(List.of(List.of(1003L)), rows("select forg from t_pa_m1_d"));
	}

	@Test
	void syncMappingsThatDependOnEachOtherAreRefused() {
		// scene reads account and account reads scene, a cycle between the transfers' source
		// fields that the constructor refuses.
		DataSyncTransfer scene = new DataSyncTransfer("scene", DataType.StringType);
		scene.setTransferType("2");
		scene.setSourceFields(List.of("account"));
		DataSyncTransfer account = new DataSyncTransfer("account", DataType.LongType);
		account.setTransferType("2");
		account.setSourceFields(List.of("scene"));
		assertThrows(KDBizException.class, () -> new SyncMapFunction(new RowMeta(new Field[0]), List.of(scene, account)));
	}

	private boolean runLedgerTask() {
		// Runs the ledger task for model 2 with scheme 702 over the shared orgs and periods, by
		// period time type and with no dates; true means success.
		return new FAFInvocationInterfaceTask(new FAFDataSyncDTO(load(2L, "pa_analysismodel"), load(702L, "pa_datasyncscheme"),
				dto.getOrgIds(), dto.getPeriodIds(), TimeTypeEnum.PERIOD.getCode(), null, null)).executeGlInvocationTask();
	}

	@Test
	void ledgerTaskSavesBalancesWithDefaultsAndConditions() {
		assertTrue(runLedgerTask());
		// For 1001/3001, account 901 ends at 35 and 902 at -70, while fdcamount holds 35 and 70,
		// the balance without its sign for these rows; 902's debit is zero at scale 10 (0E-10),
		// and each row records gl_balance as source.
		assertEquals(List.of(List.of(901L, "ACT", new BigDecimal("35.0000000000"), new BigDecimal("55.0000000000"), new BigDecimal("35.0000000000"), "gl_balance"),
				List.of(902L, "ACT", new BigDecimal("-70.0000000000"), new BigDecimal("0E-10"), new BigDecimal("70.0000000000"), "gl_balance")),
				rows("select fglaccount, fscene, fendlocal, fdebitlocal, fdcamount, fsourceformid from t_pa_m2_d"
						+ " where forg = 1001 and fperiod = 3001 order by fglaccount"));
		// Five detail rows in all across the example's orgs and periods.
		assertEquals(5, rows("select * from t_pa_m2_d").size());
	}

	@Test
	void ledgerTaskWritesMappedDimensionsFromTheMappingRelation() {
		// Mapping relation 803 maps the source value '901' to 77, and scheme entry 14 is switched
		// to take its dimension from that relation.
		sql("insert into t_pa_mappingrelation values (803, 'MAP_SCENE')");
		sql("insert into t_pa_mappingrelation_sourcedim values (4, 803, 1, 112)");
		sql("insert into t_pa_mappingrelation_entryentity values (5, 803, 1, '901', 77)");
		sql("update t_pa_datasyncscheme_dimensionmapentry set fdimensionselecttype = '2', fmappingrelationship = 803 where fid = 14");
		assertTrue(runLedgerTask());
		// Account 901 rows get scene "77" while 902 has no entry and gets null; Arrays.asList is
		// used because List.of rejects null elements.
		assertEquals(List.of(List.of(901L, "77"), Arrays.asList(902L, null)),
				rows("select distinct fglaccount, fscene from t_pa_m2_d order by fglaccount"));
	}

	@Test
	void ledgerTaskRefusesAModelWhoseAccountIsNotFromTheAccountTable() {
		// Pointing dimension 112 at bos_org makes the task answer false and save nothing.
		sql("update t_pa_dimension set fdimensionsource = 'bos_org' where fid = 112");
		assertFalse(runLedgerTask());
		assertEquals(0, rows("select * from t_pa_m2_d").size());
	}

	@Test
	void dataSourceReadsModelAndScenarioScopeAndRefusesAMissingScope() {
		// Config 401 holds model number BCM01 and the single scenario member Actual.
		BcmDataSource source = new BcmDataSource(load(401L, "pa_datasourceconfig"));
		assertEquals("BCM01", source.getModelNum());
		assertEquals(List.of("Actual"), List.copyOf(source.getScenarioMembers()));
		// Both an empty text filter on the scope entry and a missing entry make the constructor
		// throw.
		sql("update t_pa_datasourceconfig_entryentityfilterapi set ftextfilter_tag = '' where fid = 1");
		assertThrows(KDBizException.class, () -> new BcmDataSource(load(401L, "pa_datasourceconfig")));
		sql("delete from t_pa_datasourceconfig_entryentityfilterapi where fid = 1");
		assertThrows(KDBizException.class, () -> new BcmDataSource(load(401L, "pa_datasourceconfig")));
	}

	@Test
	void balanceQueryParamIsWrittenAsJson() {
		// The parameter serialises to JSON with periodId as a number and selector as an array.
		BalanceQueryParam param = new BalanceQueryParam();
		param.setPeriodId(3001L);
		param.addSelector("account");
		String json = param.toString();
		assertTrue(json.contains("\"periodId\":3001") && json.contains("\"selector\":[\"account\"]"), json);
		// A key no task has used reads as null from the cache.
		assertNull(cache.get("FAF|none"));
	}
}
