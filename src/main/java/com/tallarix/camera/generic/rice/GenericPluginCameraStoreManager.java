package com.tallarix.camera.generic.rice;

import com.tallarix.camera.generic.device.IGenericCameraStore;
import com.tallarix.camera.generic.device.IGenericCameraStoreClientDevice;
import com.tallarix.camera.generic.device.IGenericCameraStoreManager;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;

/**
 * <p>
 * Class for keeping track of all of the plugin-based stores for a given camera
 * device.  This class maintains the root secure preferences node for camera
 * stores and is responsible for providing the appropriate store for a given
 * device.
 * </p>
 */
public class GenericPluginCameraStoreManager implements IGenericCameraStoreManager {

    // Map of devices to their stores
    private static Map<IGenericCameraStoreClientDevice, IGenericCameraStore> storeMap = new HashMap<>();
    /**
     * Guards storeMap; lookup and removal both hold it, so a device never ends up with two stores.
     */
    private static Object storeLock = new Object();
    
    // Singleton instance
    private static GenericPluginCameraStoreManager instance = null;
    
    // Root node to store all device settings
    private final static String ROOT_NODE_NAME = "Camera Connection Settings";
    private final ISecurePreferences root;
    
    /* ============================================================== */
    /* Singleton Methods and Constructors */
    /* ============================================================== */
    
    // Cannot instantiate - to categorize as singleton
    private GenericPluginCameraStoreManager() {
        // Do not allow construction of singleton, but initialize root node
        root = SecurePreferencesFactory.getDefault().node(ROOT_NODE_NAME);
    }
    
    /**
     * Gets the existing instance of the camera store manager (singleton).
     * 
     * @return the instance
     */
    public synchronized static GenericPluginCameraStoreManager getGenericPluginCameraStoreManager() {
        // Created lazily under the class lock, so the secure preferences root node is opened only
        // once.
        if (instance == null) {
            instance = new GenericPluginCameraStoreManager();
        }
        return instance;
    }
    
    /* ==================================================================== */
    /* Interface Methods */
    /* ==================================================================== */
    
    public IGenericCameraStore getCameraStore(IGenericCameraStoreClientDevice device, boolean isSecureStore) {
        synchronized (storeLock) {
            // The first request fixes the store kind: later calls for the same device return that
            // store whatever isSecureStore says.
            if (storeMap.containsKey(device)) {
                return storeMap.get(device);
            }
            // Device is not tracked - create a new store
            IGenericCameraStore store;
            // The secure store also extends the file-backed store, and its preferences node is a
            // child of root named by the device identifier.
            if (isSecureStore) {
                // Use a secure node to store info such as username and password
                store = new SecureCameraStore(device, root.node(device.getUniqueIdentifier()));
            } else {
                // Use filestore for usual storage mechanism
                store = new GenericPluginCameraStore(device);
            }
            storeMap.put(device, store);
            return store;
        }
    }
    
    public boolean removeCameraStore(IGenericCameraStoreClientDevice device, boolean doErase) {
        synchronized (storeLock) {
            IGenericCameraStore store = storeMap.remove(device);
            if (store == null) {
                return false;
            }
            
            // Close and erase (if doErase is true) the backing store
            store.close();
            // Close runs first so pending changes are saved and the store is marked closed; later
            // save calls then write no files, so erased files are not recreated.
            if (doErase) {
                store.erase();
            }
            
            return true;
        }
    }
    
}
