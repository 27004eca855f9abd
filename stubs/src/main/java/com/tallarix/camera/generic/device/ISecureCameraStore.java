/*
 * Stand-in for the maker's camera library, which no registry serves: a camera store that also keeps
 * a username and password in secure storage.
 */
package com.tallarix.camera.generic.device;

import org.eclipse.equinox.security.storage.StorageException;

public interface ISecureCameraStore extends IGenericCameraStore {

	String getUsername() throws StorageException;

	String getPassword() throws StorageException;

	void setUsername(String username) throws StorageException;

	void setPassword(String password) throws StorageException;

	void clear();
}
