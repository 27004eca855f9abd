/*
 * Stand-in for the maker's camera library, which no registry serves: the data store of one camera
 * device, holding maps of data by tag.
 */
package com.tallarix.camera.generic.device;

import java.util.Map;

public interface IGenericCameraStore {

	Map<String, Object> loadStoreData(String tag);

	void saveStoreData(String tag, Map<String, Object> data);

	boolean updateStoreData(String tag, Map<String, Object> data);

	boolean addStoreEntry(String tag, String entryKey, Map<String, Object> entryData);

	boolean updateStoreEntry(String tag, String entryKey, Map<String, Object> newData);

	boolean removeStoreEntry(String tag, String entryKey);

	boolean save();

	boolean isDirty();

	void close();

	void erase();
}
