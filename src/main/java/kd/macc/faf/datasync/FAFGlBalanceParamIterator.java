/*
 * Yields one ledger balance query per organization and period (both in ascending order,
 * organization first). Every query selects the mapped source fields (flex fields by their prefix,
 * period left out since it is the query key), the account and the non-account condition
 * variables; amounts (mapped measures and condition variables) are summed, the rest grouped by.
 */
package kd.macc.faf.datasync;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.datasync.param.BalanceQueryParam;
import kd.macc.faf.util.CalculateCondition;

public class FAFGlBalanceParamIterator implements Iterator<BalanceQueryParam> {

	/**
	 * Both lists are sorted ascending. The index counts the parameters handed out so far and picks
	 * both the org and the period of the next one.
	 */
	private final List<Long> orgIds;
	private final List<Long> periodIds;
	private final long acctTableId;
	private final long bookTypeId;
	private final List<String> selectors = new ArrayList<>();
	private final List<String> groupBys = new ArrayList<>();
	private int index;

	public FAFGlBalanceParamIterator(Set<Long> orgIds, Set<Long> periodIds, Long acctTableId, Long bookTypeId,
			FAFDataSyncDTO dto) {
		this.orgIds = sorted(orgIds);
		this.periodIds = sorted(periodIds);
		// A null account table id or book type id becomes 0.
		this.acctTableId = acctTableId == null ? 0L : acctTableId;
		this.bookTypeId = bookTypeId == null ? 0L : bookTypeId;

		Set<String> fields = new LinkedHashSet<>();
		for (String source : dto.getFieldMappings().values()) {
			// A null source and "period" are skipped. A dotted source is kept by its prefix, e.g.
			// "assgrp".
			if (source == null || "period".equals(source)) {
				continue;
			}
			fields.add(source.contains(".") ? source.substring(0, source.indexOf('.')) : source);
		}
		// "account" is always selected, even when no mapping names it.
		fields.add("account");
		Set<String> amounts = new LinkedHashSet<>();
		for (String expression : dto.getConditionMap().values()) {
			// Condition variables that start with "account." are left out; each other variable is
			// both selected and summed.
			for (String variable : new CalculateCondition("gl_balance", expression).parseProperty()) {
				if (!variable.startsWith("account.")) {
					fields.add(variable);
					amounts.add(variable);
				}
			}
		}
		// Measures mapped from a source field (type '3') are summed. getFieldMappings maps each
		// such measure to its own number, so it matches a selected field.
		if (dto.getScheme() != null) {
			for (DynamicObject entry : dto.getScheme().getDynamicObjectCollection("measuremapentry")) {
				if ("3".equals(entry.getString("selecttype"))) {
					amounts.add(entry.getString("measure.number"));
				}
			}
		}
		for (String field : fields) {
			selectors.add(field);
			if (!amounts.contains(field)) {
				groupBys.add(field);
			}
		}
	}

	@Override
	public boolean hasNext() {
		// The count is orgs × periods, so an empty org or period list yields nothing.
		return index < orgIds.size() * periodIds.size();
	}

	@Override
	public BalanceQueryParam next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		BalanceQueryParam param = new BalanceQueryParam();
		// With 2 orgs and 2 periods, index 0 gives (org 1, period 1), 1 gives (org 1, period 2), 2
		// gives (org 2, period 1) and 3 gives (org 2, period 2).
		param.setOrgId(orgIds.get(index / periodIds.size()));
		param.setPeriodId(periodIds.get(index % periodIds.size()));
		param.setAccountTableId(acctTableId);
		param.setBookTypeId(bookTypeId);
		// Every parameter gets the same selectors and group-bys, added to a new parameter object.
		selectors.forEach(param::addSelector);
		groupBys.forEach(param::addGroupBy);
		index++;
		return param;
	}

	private static List<Long> sorted(Set<Long> ids) {
		// A null set gives an empty list, and null ids are dropped before sorting.
		return ids == null ? new ArrayList<>() : ids.stream().filter(Objects::nonNull).sorted().collect(Collectors.toList());
	}
}
