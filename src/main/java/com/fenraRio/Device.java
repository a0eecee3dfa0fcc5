package com.fenraRio;

/**
 * One entry of device_list in the reply of /v1/user/get_device_list, filled by Gson.
 */
public class Device {

	/** The device's MAC, sent as device_id when the device was added. */
	public String device_id;

	/** The JSON text sent as device_info by add and edit, kept as a string. */
	public String device_info;

	@Override
	public String toString() {
		return String.format("device_id = %s, device_info = %s", device_id, device_info);
	}
}
