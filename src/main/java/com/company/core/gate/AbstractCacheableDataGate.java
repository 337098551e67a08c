/*
 * Fetches item parts for a list of data ids and, when a cache map is set, records the parts per id
 * list so that repeat requests replay them. Per-thread state ties getNextItemPart to the preceding
 * getFirstItemPart on the same thread.
 */
package com.company.core.gate;

import com.company.core.data.SessionFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class AbstractCacheableDataGate<D, T, S extends SessionFactory<?, ?>> extends AbstractGate<S>
		implements DataGate<D, T>, CacheableGate {

	private final ThreadLocal<List<List<T>>> currentData = new ThreadLocal<>();

	/**
	 * Portion counter: 0 means the thread is recording freshly fetched parts, and a value n of 1
	 * or more is the index of the next cached part to replay.
	 */
	private final ThreadLocal<Integer> currentDataPortionNumber = ThreadLocal.withInitial(() -> 0);

	/**
	 * The key is the data id array as a list, so equal id sequences in the same order share one
	 * entry; null turns caching off.
	 */
	private Map<List<String>, List<List<T>>> dataCache;

	/**
	 * Set the data cache
	 * 
	 * @param dataCache
	 *            - the data cache
	 */
	public void setDataCache(Map<List<String>, List<List<T>>> dataCache) {
		this.dataCache = dataCache;
	}

	/**
	 * Check that the data caching is in progress
	 * 
	 * @return TRUE if data caching is in progress, FALSE otherwise
	 */
	private boolean isDataCaching() {
		return Objects.nonNull(dataCache);
	}

	@Override
	public List<T> getFirstItemPart(boolean gettingSize, String... dataIds) {
		List<T> items;
		if (isDataCaching()) {
			List<String> dataIdList = Arrays.asList(dataIds);
			currentData.set(dataCache.get(dataIdList));
			if (Objects.isNull(currentData.get())) {
				items = getNewFirstItemPart(gettingSize, dataIds);
				currentData.set(new ArrayList<>());
				currentData.get().add(items);
				// The list is stored before later parts arrive, so getNextItemPart appends into
				// the cached entry itself.
				dataCache.put(dataIdList, currentData.get());
				currentDataPortionNumber.set(0);
			} else {
				items = currentData.get().isEmpty() ? null : currentData.get().get(0);
				currentDataPortionNumber.set(1);
			}
		} else {
			items = getNewFirstItemPart(gettingSize, dataIds);
		}
		return items;
	}

	@Override
	public List<T> getNextItemPart() {
		List<T> items;
		if (isDataCaching()) {
			if (currentDataPortionNumber.get() > 0) {
				// Replay: with three cached parts, calls return parts 1 and 2, moving the counter
				// to 3, and the next call gets null.
				if (currentDataPortionNumber.get() < currentData.get().size()) {
					items = currentData.get().get(currentDataPortionNumber.get());
					currentDataPortionNumber.set(currentDataPortionNumber.get() + 1);
				} else {
					items = null;
				}
			} else {
				items = getNewNextItemPart();
				if (Objects.nonNull(items)) {
					currentData.get().add(items);
				}
			}
		} else {
			items = getNewNextItemPart();
		}
		return items;
	}

	@Override
	public void clearDataCache() {
		if (Objects.nonNull(dataCache)) {
			dataCache.clear();
		}
	}

	@Override
	public void removeThreadLocalData() {
		currentData.remove();
		currentDataPortionNumber.remove();
	}
}
