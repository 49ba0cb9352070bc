/*
 * Names four device network states and converts integer status codes to them, falling back to
 * offline for unknown codes.
 */
package com.zalderix.multylamp.entity;

import java.io.Serializable;

public enum DeviceNetStatus implements Serializable {
	DeviceOffline,
	DeviceOnline,
	DeviceControlled,
	DeviceUnavailable;

	public static DeviceNetStatus valueOf(int value) {
		// Each case returns the constant whose ordinal equals the code, so reordering the
		// constants would break that match.
		switch (value) {
			case 0:
				return DeviceOffline;
			case 1:
				return DeviceOnline;
			case 2:
				return DeviceControlled;
			case 3:
				return DeviceUnavailable;
			default:
				return DeviceOffline;
		}
	}
}
