/*
 * Stand-in for the maker's camera library, which no registry serves: hands each camera device its store.
 */
package com.tallarix.camera.generic.device;

public interface IGenericCameraStoreManager {

	IGenericCameraStore getCameraStore(IGenericCameraStoreClientDevice device, boolean isSecureStore);

	boolean removeCameraStore(IGenericCameraStoreClientDevice device, boolean doErase);
}
