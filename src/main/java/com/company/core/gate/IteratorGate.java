/*
 * Contract for iterating result pages; the no-argument next delegates to next with a null
 * skip-item consumer.
 */
package com.company.core.gate;

import com.company.core.util.SkipItem;

import java.util.List;
import java.util.function.Consumer;

public interface IteratorGate<T> {

	boolean hasNext();

	default List<T> next() {
		return next(null);
	}

	List<T> next(Consumer<SkipItem> skipItemConsumer);

	List<T> getValue();

	String getNextLink();

	String getDeltaLink();

	long getCount();

	void hasError();

	String getUrl();

	void setUrl(String url);
}
