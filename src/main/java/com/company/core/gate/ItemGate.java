package com.company.core.gate;

import java.util.List;

/**
 * getFirstItemPart starts a sequence and getNextItemPart continues it. Thread-local cleanup is a
 * no-op by default.
 */
public interface ItemGate<T> {

	/**
	 * Get first part of data
	 *
	 * @param gettingSize
	 *            - TRUE if it is necessary to get the size of all found
	 *            elements, FALSE otherwise
	 * @param dataIds
	 *            - the data identifiers
	 * @return the first part of data
	 */
	List<T> getFirstItemPart(boolean gettingSize, String... dataIds);

	/**
	 * Get next part of data
	 *
	 * @return the next part of data
	 */
	List<T> getNextItemPart();

	/**
	 * Remove the thread local data
	 */
	default void removeThreadLocalData() {
	}
}
