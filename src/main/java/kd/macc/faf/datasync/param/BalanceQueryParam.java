/*
 * Holds the criteria for one balance query: organization id or ids, account table, book type,
 * period, currency, per-account assist-accounting filters, selected fields, group-by fields and
 * two processing flags. Each setting is written through a setter or add method and read back
 * through a getter. toString renders the whole object as JSON.
 */
package kd.macc.faf.datasync.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;

public class BalanceQueryParam {
	
	/**
	 * Starts empty. getSelector returns this same list, so anything added through the returned
	 * list also changes the query.
	 */
	private List<String> selectors = new ArrayList<>();	
	private long orgId; // 查询条件orgId
	/**
	 * Stays null until setOrgIds is called, and setOrgIds stores the given array reference itself.
	 */
	private long[] orgIds; //查询条件orgIds
	private long accountTableId; //科目体系
	private long bookTypeId; //账簿类型
	/**
	 * Like the other primitive ids, this stays 0 until its setter is called.
	 */
	private long periodId;
	private long currencyId;		
	/**
	 * setAccountAssgrp replaces any list already stored under the same account id.
	 * getAccountAssgrp returns this same map.
	 */
	private Map<Long,List<Map<String, Long>>> accountAssgrp = new HashMap<>(); // <科目，该科目的辅助核算类型:辅助核算值数组>
	private List<String> groupBys = new ArrayList<>(); // select groupby
	
	/**
	 * 是否需要反减本年损益
	 */
	private boolean isSubstractPL = false;	
	/**
	 * 是否处理本年利润结转分录
	 */
	private boolean isSpecialAccount = true;

	public List<String> getSelector() {
		return selectors;
	}

	public void addSelector(String fieldName) {
		this.selectors.add(fieldName);
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}
	
	public long getBookTypeId() {
		return bookTypeId;
	}

	public void setBookTypeId(long bookTypeId) {
		this.bookTypeId = bookTypeId;
	}

	public long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}
	
	public long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(long currencyId) {
		this.currencyId = currencyId;
	}
	
	public Map<Long, List<Map<String, Long>>> getAccountAssgrp() {
		return accountAssgrp;
	}

	public void setAccountAssgrp(Long accountId, List<Map<String, Long>> asstTypeValues) {
		this.accountAssgrp.put(accountId, asstTypeValues);
	}

	public List<String> getGroupBy() {
		return this.groupBys;
	}

	public void addGroupBy(String groupBy) {
		this.groupBys.add(groupBy);
	}
	
	@Override
	public String toString() {
		// Any exception from JSON serialization is rethrown as a KDException with the system error
		// code, so toString fails rather than returning partial text.
		try {
			return JSONUtils.toString(this);
		}catch (Exception e) {
			throw new KDException(BosErrorCode.systemError, e);
		}
			
	}	

	public long getAccountTableId() {
		return accountTableId;
	}

	public void setAccountTableId(long accountTableId) {
		this.accountTableId = accountTableId;
	}

	public long[] getOrgIds() {
		return orgIds;
	}

	public void setOrgIds(long[] orgIds) {
		this.orgIds = orgIds;
	}

	public boolean isSubstractPL() {
		return isSubstractPL;
	}

	public void setSubstractPL(boolean isSubstractPL) {
		this.isSubstractPL = isSubstractPL;
	}

	public boolean isSpecialAccount() {
		return isSpecialAccount;
	}

	public void setSpecialAccount(boolean isSpecialAccount) {
		this.isSpecialAccount = isSpecialAccount;
	}
	
}
