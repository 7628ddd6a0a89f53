/*
 * Keeps one implementation of T, after the constructor has checked that T is an interface and that
 * the object implements it. Subclasses such as OpenCameraManager supply both. Every build() call
 * returns that same instance, so all callers share it.
 */
package com.android.tiancity.mobilesecurity.executor;

/**
 * Hands out the implementation of an interface whose best version may depend on the platform.
 * Only the default implementation is kept, so build() always returns it.
 */
public abstract class PlatformSupportManager<T> {

	private final T defaultImplementation;

	protected PlatformSupportManager(Class<T> managedInterface, T defaultImplementation) {
		// Catches a manager wired to a class, or to a default of the wrong type.
		if (!managedInterface.isInterface()) {
			throw new IllegalArgumentException(managedInterface + " is not an interface");
		}
		if (!managedInterface.isInstance(defaultImplementation)) {
			throw new IllegalArgumentException("Default does not implement " + managedInterface);
		}
		this.defaultImplementation = defaultImplementation;
	}

	public final T build() {
		return defaultImplementation;
	}
}
