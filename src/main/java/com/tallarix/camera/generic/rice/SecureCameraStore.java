/*
 * Keeps a device's username and password in its secure preferences node, alongside the file-backed
 * tag stores inherited from the parent. Setting a credential marks this store and the device
 * dirty. Saving flushes the node first, so a flush failure returns false before any file is
 * written.
 */
package com.tallarix.camera.generic.rice;

import com.tallarix.camera.generic.device.IGenericCameraStoreClientDevice;
import com.tallarix.camera.generic.device.ISecureCameraStore;

import java.io.IOException;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.StorageException;

public class SecureCameraStore extends GenericPluginCameraStore implements ISecureCameraStore {

    private static final String PASS_PREFIX = "pass:";
    private static final String USER_PREFIX = "user:";
    private final String userKey;
    private final String passKey;
    private final ISecurePreferences store;
    private volatile boolean isDirty;
    
    @SuppressWarnings("restriction")
    public SecureCameraStore(IGenericCameraStoreClientDevice device, ISecurePreferences store) {
        super(device);
        // Keys use the unfiltered identifier, unlike the parent's file base name.
        String deviceId = device.getUniqueIdentifier();
        this.userKey = USER_PREFIX + deviceId;
        this.passKey = PASS_PREFIX + deviceId;
        this.store = store;
    }
    
    @SuppressWarnings("restriction")
    public String getUsername() throws StorageException {
        return store.get(userKey, "");
    }

    public String getPassword() throws StorageException {
        return store.get(passKey, "");
    }

    public void setUsername(String username) throws StorageException {
        // The final argument asks the node to encrypt the value.
        store.put(userKey, username, true);
        setDirty(true);
    }

    public void setPassword(String password) throws StorageException {
        store.put(passKey, password, true);
        setDirty(true);
    }
    
    /**
     * Set whether the store is dirty and the device is dirty
     * 
     * @param isDirty   Whether or not the device is dirty
     */
    private void setDirty(boolean isDirty) {
        this.isDirty = isDirty;
        getDevice().setDirty(isDirty);
    }

    @Override
    @SuppressWarnings("restriction")
    public boolean save() {
        try {
            store.flush();
        } catch (IOException e) {
            getDevice().getLogger().exception(e, "Saving secured stored data");
            return false;
        }
        // Cleared before the parent save, which calls the overridden isDirty, so credentials that
        // were just flushed do not keep the device dirty.
        setDirty(false);
        return super.save();
    }
    
    @Override
    public boolean isDirty() {
        return isDirty || super.isDirty();
    }
    
    @SuppressWarnings("restriction")
    public void clear() {
        // This removes every value in the node, not only the two credential keys, and the save
        // then persists the removal.
        store.clear();
        save();
    }
    
}
