package com.tallarix.camera.generic.rice;

import com.tallarix.camera.generic.device.IGenericCameraLogger;
import com.tallarix.camera.generic.device.IGenericCameraStore;
import com.tallarix.camera.generic.device.IGenericCameraStoreClientDevice;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.datasafe.DeviceAutoSaver;
import com.tallarix.rice.fileaccess.utils.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;

/**
 * <p>
 * Camera store implementation for RICE plugins.  Class stores arbitrary data 
 * (defined by the caller) specific to a single camera identified by a uid.
 * Responsible for handling writing data to work files and backups.
 * </p>
 */
public class GenericPluginCameraStore implements IGenericCameraStore {
    
    // Suffixes used to handle inconsistent writes during last attempt to save
    private static final String FILE_SUFFIX = ".json"; // File is a json serialized config file
    private static final String NEW_SUFFIX = ".new"; // File being written before it replaces the main file
    private static final String OLD_SUFFIX = ".old"; // File is the previous json from file store
    
    /** Holds the data for a single tag. */
    protected static class DataStore {
        
        /** Cache of the data for the tag */
        protected Object lock = new Object();
        protected Map<String, Object> storedData = null;
        
        /** Change flag */
        protected volatile boolean changeFlag = false;
        
        /** Whether the data is to be treated as two level or not */
        protected final boolean twoLevel;
        
        
        protected DataStore(boolean isTwoLevel) {
            this.twoLevel = isTwoLevel;
        }
        
    } // end of DataStore inner class
    
    // Map of tags to the stores
    private final Map<String, DataStore> storeMap = new HashMap<>();
    
    // Logger
    private final IGenericCameraLogger log;

    // Base filename for device
    private final String deviceId;
    
    // Device this store is tracking
    private final IGenericCameraStoreClientDevice device;
    
    // Flag to indicate this store is closing
    private volatile boolean closed = false;
    
    
    /** 
     * Create new store for the specified device 
     * 
     * @param device    device the store is associated with
     */
    protected GenericPluginCameraStore(IGenericCameraStoreClientDevice device) {
        this.device = device;
        
        // Get base file name by filtering out characters from the device identifier
        // this is used because this characters cause problems while saving files
        final String deviceIdentifier = device.getUniqueIdentifier();
        deviceId = deviceIdentifier.replaceAll("[^\\w\\s.\\-<>]", "");
        
        // Grab logger
        log = device.getLogger();
        log.debug("Creating camera store - base file name is " + deviceId + " derived from device identifier " + deviceIdentifier);
        
        // Add to autosave
        DeviceAutoSaver.getInstance().trackDevice(this.device);
        
        // Get stores and initialize them
        Map<String, Boolean> stores = device.getStoreTags();
        for (Map.Entry<String, Boolean> entry : stores.entrySet()) {
            storeMap.put(entry.getKey(), new DataStore(entry.getValue()));
        }
    }

    /**
     * Save the existing data and mark the store as closed.
     */
    @Override
    public void close() {
        // Save existing data
        save();
        
        // Set the closed flag so we won't do anything else with this store
        closed = true;
    }

    /**
     * Erase all of the information associated with this store (for descoping a device)
     */
    @Override
    public void erase() {
        
        // Remove the existing backup files
        log.warn("Removing all internal back up data for device " + deviceId);
        
        for (Map.Entry<String, DataStore> entry : storeMap.entrySet()) {
            synchronized (entry.getValue().lock) {
                removeData(entry.getKey());
                // Drop the cached data and its change flag, so a later save does not write it back
                entry.getValue().storedData = null;
                entry.getValue().changeFlag = false;
            }
        }
        
    }
    
    /**
     * Persist the stored data to the data store. 
     */
    public boolean save() {
        if (!closed) {
            
            // Save all stores to disk if changed
            for (String tag : storeMap.keySet()) {
                check(tag);
            }
            boolean stillDirty = isDirty();
            device.setDirty(stillDirty);
            return !stillDirty;
        }
        
        return false;
    }
    
    /**
     * Check to see if this store has changes that need to be persisted.
     * 
     * @return  true if the store is dirty
     */
    public boolean isDirty() {
        // Check all stores for changes
        boolean changed = false;
        for (DataStore store : storeMap.values()) {
            changed = changed || store.changeFlag;
        }
        return changed;
    }
    
    /**
     * Check whether the camera settings have changed and save if necessary.
     * 
     * @param tag   Tag identifying the store to check for changes
     */
    private void check(String tag) {
        
        HashMap<String, Object> dataToStore = null;
        DataStore store = storeMap.get(tag);
        if (store != null) {
            synchronized (store.lock) {
                if (store.changeFlag) {
                    dataToStore = copyData(store.storedData, store.twoLevel);
                    store.changeFlag = false;
                }
            }
            // Perform save
            if (dataToStore != null) {
                saveData(tag, dataToStore);
            }
        } else {
            log.error("Check called on invalid tag " + tag);
        }
    }

    /**
     * Set the dirty (change) flag - should only be done if holding 
     * the lock of the store.
     * 
     * @param tag   Tag identifying the store to set as dirty
     */
    private void setDirty(String tag) {
        DataStore store = storeMap.get(tag);
        if (store != null) {
            store.changeFlag = true;
            
            // Mark device as dirty
            device.setDirty(true);
        } else {
            log.error("setDirty called on invalid tag " + tag);
        }
    }
    
    protected IGenericCameraStoreClientDevice getDevice() {
        return device;
    }

    public Map<String, Object> loadStoreData(String tag) {
        if (!closed) {
            HashMap<String, Object> returnSetup = null;
            DataStore store = storeMap.get(tag);
            if (store != null) {
                synchronized (store.lock) {
                    // Attempt to load this data if it has yet to be loaded
                    if (store.storedData == null) {
                        store.storedData = loadData(tag);
                    }
                    // Safe to pass out a copy of the stored data if locked
                    returnSetup = copyData(store.storedData, store.twoLevel);
                }
            } else {
                log.error("loadData called on invalid tag " + tag);
            }
            return returnSetup;
        }
        return null;
    }

    public void saveStoreData(String tag, Map<String, Object> data) {
        if (!closed) {
            DataStore store = storeMap.get(tag);
            if (store != null) {
                // Lock and update local copy of data
                synchronized (store.lock) {
                    // Use copy of data in lock to prevent concurrent modifications to data after this function is executed
                    store.storedData = copyData(data, store.twoLevel);
                    setDirty(tag);
                }
            } else {
                log.error("saveData called on invalid tag " + tag);
            }
        }
    }

    public boolean updateStoreData(String tag, Map<String, Object> data) {
        if (!closed) {
            DataStore store = storeMap.get(tag);
            if (store != null) {
                // Lock and update camera specific data
                synchronized (store.lock) {
                    // Load the stored data if necessary
                    if (store.storedData == null) {
                        log.error("Camera setup data not loaded when updating camera setup data");
                        store.storedData = loadData(tag);
                    }
                    store.storedData.putAll(data);
                    setDirty(tag);
                }
                return true;
            } 
            log.error("updateData called on invalid tag " + tag);
        }
        return false;
    }
    
    public boolean addStoreEntry(String tag, String entryKey, Map<String, Object> entryData) {
        if (!closed) {
            DataStore store = storeMap.get(tag);
            if (store != null && store.twoLevel) {
                synchronized (store.lock) {
                    // Load the stored data if necessary
                    if (store.storedData == null) {
                        log.error("Stored data not available when adding entry to " + tag + " - loading from store");
                        store.storedData = loadData(tag);
                    }
                    store.storedData.put(entryKey, new HashMap<>(entryData));
                    setDirty(tag);
                }
                return true;
            }
            log.error("addEntry called for invalid tag " + tag);
        }
        return false;
    }

    public boolean updateStoreEntry(String tag, String entryKey, Map<String, Object> newData) {
        if (!closed) {
            DataStore store = storeMap.get(tag);
            if (store != null && store.twoLevel) {
                synchronized (store.lock) {
                    // Load the stored data if necessary
                    if (store.storedData == null) {
                        log.error("Stored data not available when updating entry for " + tag + " - loading from store");
                        store.storedData = loadData(tag);
                    }
                    if (!store.storedData.containsKey(entryKey)) {
                        // Entry does not exist - cannot update
                        return false;
                    }
                    Map<String, Object> entryData = (Map<String, Object>) store.storedData.get(entryKey);
                    entryData.putAll(newData);
                    setDirty(tag);
                }
                return true;
            }
            log.error("updateEntry called for invalid tag " + tag);
        }
        return false;
    }
    
    public boolean removeStoreEntry(String tag, String entryKey) {
        if (!closed) {
            DataStore store = storeMap.get(tag);
            if (store != null && store.twoLevel) {
                synchronized (store.lock) {
                    // Load the stored data if necessary
                    if (store.storedData == null) {
                        log.error("Stored data not available when removing entry for " + tag + " - loading from store");
                        store.storedData = loadData(tag);
                    }
                    if (!store.storedData.containsKey(entryKey)) {
                        // Entry does not exist - nothing to remove
                        return false;
                    }
                    store.storedData.remove(entryKey);
                    setDirty(tag);
                }
                return true;
            }
            log.error("removeEntry called for invalid tag " + tag);
        }
        return false;
    }
    
    /** 
     * Get the filename for the current datatype
     *
     * @param dataType  Type of data the store is working with (eg "preset" or "panel")
     * @param suffix    Suffix to add to the base file name
     *
     * @return filename for this datatype given a suffix 
     */
    private String getFileName(String dataType, String suffix) {
        String baseName = "gccp-" + deviceId + "-" + dataType + FILE_SUFFIX;
        if (suffix != null) {
           baseName += suffix;
        }
        return baseName;
    }


    /** 
     * Get an input stream based on the current datatype
     *
     * @param dataType  type of data the store is working with (eg "preset" or "panel")
     * @param suffix    suffix used for this data type so an input stream is only ever obtained if the data
     *                  exists in the plugin store
     * @return open file stream if successful
     */
    private InputStream getInputStream(String dataType, String suffix) throws IOException {
        String fName = getFileName(dataType, suffix);
        return IOUtils.openInputStreamSafeUserPlugin(fName, Activator.getDefault());
    }
    
    /** 
     * Get a file store reference based on the current data
     *
     * @param dataType  type of data the store is working with (eg "preset" or "panel")
     * @param suffix    suffix added to the file name for this data type
     * @return file store for the data type and suffix
     */
    private IFileStore getFileStore(String dataType, String suffix) {
        String fName = getFileName(dataType, suffix);
        return IOUtils.getUserPluginFileStore(fName, Activator.getDefault());
    }

    /**
     * Gets an output stream for the current datatype
     *
     * @param dataType  type of data the store is working with (eg "preset" or "panel")
     * @param suffix    suffix added to the file name for this data type
     *
     * @return stream if successful
     */
    private OutputStream getOutputStream(String dataType, String suffix) throws IOException {
        String fName = getFileName(dataType, suffix);
        return IOUtils.openOutputStreamSafeUserPlugin(fName, Activator.getDefault());
    }
    
    /** 
     * Erase internal data store files on disk for a given dataType
     * 
     * @param dataType  Type of data to erase
     */
    private void removeData(String dataType) {
        
        // Remove this dataType with all of the suffixes on its filename
        // note that the base case does not have the suffix, but the suffix
        // is null in this case (see getFileName)
        for (String suffix : new String[] {NEW_SUFFIX, null, OLD_SUFFIX}) {
            IFileStore fileStore = getFileStore(dataType, suffix);
            try {
                if (fileStore.toLocalFile(EFS.NONE, null).exists()) {
                    fileStore.delete(EFS.NONE, null);
                }
            } catch (CoreException e) {
                log.exception(e, "erasing file for datatype " + dataType + " with suffix " + suffix);
            }
        }
    }
    
    /** 
     * Read the camera data from a stream into the specified stream
     * 
     * @param inputStream       Stream to read (assuming it has already been 
     *                          opened and is ready to be read)
     * @param byteStream        Data read from the stream
     */
    private void readDataFromStream(InputStream inputStream, ByteArrayOutputStream byteStream) throws IOException {
        byte[] inBytes = new byte[1024];
        int len = inputStream.read(inBytes);
        while (len >= 0) {
            byteStream.write(inBytes, 0, len);
            len = inputStream.read(inBytes);
        }
    }

    /** 
     * Load the data store data from the filestore. The loaded data is then 
     * used to populate any data in the user gui that contains data relevant 
     * to this device (e.g. snapshot presets).
     * 
     * @param dataType      Tag that identifies the data to load from the store
     * @return the data that was loaded
     */
    private Map<String, Object> loadData(String dataType) {

        // Load NEW first and if successful, no write issues as this is updated first.
        // If not, try the main file and then OLD.  If none can be loaded, ignore
        // the files and return a blank set
        for (String suffix : new String[] {NEW_SUFFIX, null, OLD_SUFFIX}) {
            Map<String, Object> retMap = null;
            try  (
                     InputStream inputStream = getInputStream(dataType, suffix);
                     ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                 ){
                if (inputStream != null) {
                    // Get data from stream and convert to list of hash maps
                    readDataFromStream(inputStream, byteStream);
                    // Convert bytes to a string before converting it into JSON data
                    String jsonString = new String(byteStream.toByteArray(), StandardCharsets.UTF_8);
                    if (jsonString.isEmpty()) {
                        retMap = new HashMap<>();
                        log.debug("Empty file when parsing " + dataType + " with suffix " + suffix + " for " + deviceId);
                    } else if (jsonString.charAt(0) == '\u0000') {
                        log.warn("Corrupted file - failed to parse " + dataType + " with suffix " + suffix + " for " + deviceId);
                    } else {
                        // Convert JSON string to map and load internal store
                        retMap = JsonParserUtils.getDefault().jsonToMap(jsonString);
                        // This happens when JSON format is wrong (data null)
                        if (retMap == null) {
                            log.warn("Failed to parse " + dataType + "with suffix " + suffix + " with path " + inputStream.toString() + " for " + deviceId);
                        }
                    }
                    
                    // Return map if it was successfully loaded
                    if (retMap != null) {
                        log.debug("Loaded "+ retMap.size() + " entries of " + dataType + " data for " + deviceId);
                        return retMap;
                    }
                }
            } catch (Exception e) {
                log.info("Exception " + e + "loading data of type " + dataType + " with suffix " + suffix);
            }
        }
        log.warn("Failed to load stored " + dataType + " data for " + deviceId);
        return new HashMap<>();
    }
    
    /**
     * Store stored data in the data store. The storedData used
     * is based on the data type.
     * 
     * @param dataType      Type of data to store (e.g. snapshots)
     * @param data          Data to store
     */
    private void saveData(String dataType, Map<String, Object> data) {
        // Attempt to store the data with minimal risk of corruption
        // - Write updated data to NEW (corrupted and unparsable if system crashes while saving)
        // - Rename ORIG -> OLD
        // - Rename NEW -> ORIG
        String fileContent = JsonParserUtils.getDefault().serializeJSON(data, true);
        try (OutputStream outputStream = getOutputStream(dataType, NEW_SUFFIX)){
            if (outputStream != null) {
                // Write string to byte stream as sole entry in file
                outputStream.write(fileContent.getBytes("UTF-8")); 
                log.debug("Stored "+ data.size() + " entries of " + dataType + " data for " + deviceId);
            }
        } catch (IOException e) {
            log.exception(e, "saving data of type " + dataType);
            // Mark the data as changed again so the save reports failure and a later save retries
            synchronized (storeMap.get(dataType).lock) {
                setDirty(dataType);
            }
            // Abort if get exception
            return;
        }
        
        IFileStore origFileStore = getFileStore(dataType, null);
        IFileStore oldFileStore = getFileStore(dataType, OLD_SUFFIX);
        IFileStore newFileStore = getFileStore(dataType, NEW_SUFFIX);
        
        try {
            // Remove old file store
            if (oldFileStore.toLocalFile(EFS.NONE, null).exists()) {
                oldFileStore.delete(EFS.NONE, null);
            }
        } catch (CoreException e) {
            log.exception(e, "when deleting old file store for " + dataType);
        }
        
        try {
            // Move existing file store to old
            if (origFileStore.toLocalFile(EFS.NONE, null).exists()) {
                origFileStore.move(oldFileStore, EFS.NONE, null);
            }
        } catch (CoreException e) {
            log.exception(e, "when moving file store for " + dataType + " to old");
        }
        
        try {
            // Move new file store to the main file
            newFileStore.move(origFileStore, EFS.NONE, null);
        } catch (CoreException e) {
            log.exception(e, "when moving new file store for " + dataType);
        }
        
    }
    
    /**
     * Copies the data from a map of a map to a map of a map.
     * 
     * @param origData  The map to be copied
     * @param twoLevel  True if the map is 2 levels deep false otherwise.
     * @return returns a map copy
     */
    private HashMap<String, Object> copyData(Map<String, Object> origData, boolean twoLevel) {
        if (origData == null) {
            return null;
        }
        if (twoLevel) {
            HashMap<String, Object> copy = new HashMap<>(origData.size());
            for (String key : origData.keySet()) {
                Map<String, Object> dataFromKey = (Map<String, Object>) origData.get(key);
                if (dataFromKey != null) {
                    Map<String, Object> copyFromKey = new HashMap<>(dataFromKey);
                    copy.put(key, copyFromKey);
                }
            }
            return copy;
        } else {
            return new HashMap<>(origData);
        }
    }

}
