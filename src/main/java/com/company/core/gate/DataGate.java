package com.company.core.gate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Paged data access. Raw portions of D are fetched through handleError and converted to DTOs of T.
 */
public interface DataGate<D, T> extends ItemGate<T>, ErrorHandlingGate<T> {

	/**
	 * List all data
	 *
	 * @param initialDataList
	 *            - the initial data list
	 * @return list of all data
	 */
	default List<D> getDataList(List<D> initialDataList) {
		// Never returns null. A null initial list gives an empty list and fetches nothing more.
		List<D> dataList = new ArrayList<>();
		if (Objects.nonNull(initialDataList)) {
			dataList.addAll(initialDataList);
			List<D> dataNextPart;
			// Paging stops at the first null or empty portion.
			do {
				dataNextPart = getNextDataPart();
				if (Objects.nonNull(dataNextPart) && !dataNextPart.isEmpty()) {
					dataList.addAll(dataNextPart);
				}
			} while (Objects.nonNull(dataNextPart) && !dataNextPart.isEmpty());
		}
		return dataList;
	}

	/**
	 * List all data
	 *
	 * @param dataIds
	 *            - the body of data list
	 * @return list of all data after current
	 */
	default List<D> getDataList(String... dataIds) {
		// No field conditions, and the result size is not requested.
		return getDataList(getFirstDataPart(false, null, dataIds));
	}

	/**
	 * List all items
	 *
	 * @param dataIds
	 *            - the body of data list
	 * @return list of all items after current
	 */
	default List<T> getItemList(String... dataIds) {
		return convertToDtoList(getDataList(dataIds));
	}

	/**
	 * List all items
	 *
	 * @param gettingSize
	 *            - TRUE if you want to get the size list too, otherwise FALSE
	 * @param fieldName
	 *            - the field name
	 * @param fieldValue
	 *            - the field value
	 * @param dataIds
	 *            - the body of data list
	 * @return list of all items after current
	 */
	default List<T> getItemListByFieldValue(boolean gettingSize, String fieldName, String fieldValue, String... dataIds) {
		// Exactly one field condition, in an immutable single-entry map.
		return convertToDtoList(getDataList(getFirstDataPart(gettingSize, Collections.singletonMap(fieldName, fieldValue), dataIds)));
	}

	/**
	 * Get the first item
	 *
	 * @param gettingSize
	 *            - TRUE if you need to get search results size too, otherwise
	 *            FALSE
	 * @param fieldName
	 *            - the field name
	 * @param fieldValue
	 *            - the field value
	 * @param dataIds
	 *            - the body of data list
	 * @return the first found item
	 */
	default T getFirstItemByFieldValue(boolean gettingSize, String fieldName, String fieldValue, String... dataIds) {
		List<T> list = getItemListByFieldValue(gettingSize, fieldName, fieldValue, dataIds);
		// Null or no match both give null.
		return Objects.nonNull(list) ? list.stream().findFirst().orElse(null) : null;
	}

	/**
	 * Get first part of the data
	 *
	 * @param gettingSize
	 *            - TRUE if it is necessary to get the size of all found
	 *            elements, FALSE otherwise
	 * @param dataIds
	 *            - the data identifiers
	 * @param fieldConditions
	 *            - the filter field conditions
	 * @return list of entities
	 */
	default List<D> getFirstDataPart(boolean gettingSize, Map<String, String> fieldConditions, String... dataIds) {
		// Any failure goes through handleError, so callers must accept a null part.
		return handleError(() -> getFirstDataPartList(gettingSize, fieldConditions, dataIds));
	}

	List<D> getFirstDataPartList(boolean gettingSize, Map<String, String> fieldConditions, String... dataIds);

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
	@Override
	default List<T> getFirstItemPart(boolean gettingSize, String... dataIds) {
		// The default does no caching: each call starts a new fetch.
		return getNewFirstItemPart(gettingSize, dataIds);
	}

	/**
	 * Get first part of data
	 *
	 * @param dataIds
	 *            - the data identifiers
	 * @return the first part of data
	 */
	default List<T> getFirstItemPart(String... dataIds) {
		return getFirstItemPart(false, dataIds);
	}

	/**
	 * Get first part of new data (it really works. It does not matter whether
	 * the previous part was already called out or not)
	 *
	 * @param gettingSize
	 *            - TRUE if it is necessary to get the size of all found
	 *            elements, FALSE otherwise
	 * @param dataIds
	 *            - the data identifiers
	 * @return the first part of data
	 */
	default List<T> getNewFirstItemPart(boolean gettingSize, String... dataIds) {
		return convertToDtoList(getFirstDataPart(gettingSize, null, dataIds));
	}

	/**
	 * Convert list of data into list of DTO items
	 *
	 * @param dataList
	 *            - data list
	 * @return list of the created DTO items
	 */
	default List<T> convertToDtoList(List<D> dataList) {
		// Order: filter the raw data, improve it under handleError, then create the DTO. DTOs that
		// come back null are dropped. A null input list returns null, not an empty list.
		return Objects.nonNull(dataList) ? dataList.stream().filter(this::filterData)
				.map(d -> createDto(handleError(() -> improveData(d)))).filter(Objects::nonNull)
				.collect(Collectors.toList()) : null;
	}

	/**
	 * Filter specific data
	 *
	 * @param data
	 *            - entity
	 * @return TRUE if data fits the filter, FALSE otherwise
	 */
	default boolean filterData(D data) {
		return true;
	}

	/**
	 * Improve the specific data
	 *
	 * @param data
	 *            - entity
	 * @return the improved data
	 */
	default D improveData(D data) {
		return data;
	}

	/**
	 * Create DTO
	 *
	 * @param data
	 *            - the data object for creating DTO
	 * @return created DTO
	 */
	T createDto(D data);

	/**
	 * Get next part of data list
	 *
	 * @return list of entities
	 */
	List<D> getNextDataPartList();

	/**
	 * Get next part of data
	 *
	 * @return the next part of data
	 */
	@Override
	default List<T> getNextItemPart() {
		return getNewNextItemPart();
	}

	/**
	 * Get next part of new data (it really works. It does not matter whether
	 * the next part was already called out or not)
	 *
	 * @return the next part of data
	 */
	default List<T> getNewNextItemPart() {
		return convertToDtoList(getNextDataPart());
	}

	/**
	 * Get next part of data list
	 *
	 * @return list of entities
	 */
	default List<D> getNextDataPart() {
		// Failures go through handleError, so a null part is possible and ends the paging loops.
		return handleError(this::getNextDataPartList);
	}

	/**
	 * Get all items
	 *
	 * @param dataIds
	 *            - the data identifiers
	 * @return list of entity items
	 */
	default List<T> getAllItems(String... dataIds) {
		List<T> items = new ArrayList<>();

		// Uses the item-part methods, so overrides such as caching apply here, unlike getDataList.
		List<T> firstItemPart = getFirstItemPart(dataIds);
		// A null first part gives an empty list. An empty first part still triggers one next-part
		// call.
		if (Objects.nonNull(firstItemPart)) {
			items.addAll(firstItemPart);
			List<T> dataNextPart;
			do {
				dataNextPart = getNextItemPart();
				if (Objects.nonNull(dataNextPart) && !dataNextPart.isEmpty()) {
					items.addAll(dataNextPart);
				}
			} while (Objects.nonNull(dataNextPart) && !dataNextPart.isEmpty());
		}

		return items;
	}

}
