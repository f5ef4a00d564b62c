/*
 * Names the device details that can be reported: type, versions, language, time zone and memory
 * figures.
 */
package unnamed;

/**
 * Available device information fields.
 */
public enum DeviceInfoField {
	DEVICE_TYPE,
	DEVICE_VERSION,
	DEVICE_SYSTEM_VERSION,
	DEVICE_LANGUAGE,
	DEVICE_TIME_ZONE,
	DEVICE_TOTAL_MEMORY,
	DEVICE_FREE_MEMORY
}
