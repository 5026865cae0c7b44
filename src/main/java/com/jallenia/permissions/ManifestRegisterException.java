/*
 * Unchecked error naming a permission absent from the manifest; null means none are registered.
 */
package com.jallenia.permissions;

final class ManifestRegisterException extends RuntimeException {

    ManifestRegisterException(String permission) {
        super(permission == null ? "No permissions are registered in the manifest file" : permission + ": Permissions are not registered in the manifest file");
    }
}
