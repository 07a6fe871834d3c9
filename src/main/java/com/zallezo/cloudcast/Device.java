/*
 * Describes a paired remote device: its identifier, its push token and per-device flags for
 * blocking, notification and hiding controls. Two devices are equal when their deviceId strings
 * match.
 */
package com.zallezo.cloudcast;

import java.io.Serializable;

public class Device implements Serializable {
	
	private int id;
	private String name;
	private String deviceId;
	private String token;
	private boolean hideCtrls;
	private boolean blocked;
	private boolean notify;
	
	public Device() {
		// -1 is the id used when none is given, as the two-argument constructor also does.
		id = -1;
	}
	
	public Device(String deviceId, String token) {
		this(-1, null, deviceId, token, false, false, false);
	}
	
	/**
	 * The parameters come in the order blocked, notify, hideCtrls, which differs from the field
	 * order.
	 */
	public Device(int id, String name, String deviceId, String token, boolean blocked, boolean notify, boolean hideCtrls) {
		this.id = id;
		this.name = name;
		this.deviceId = deviceId;
		this.token = token;
		this.hideCtrls = hideCtrls;
		this.blocked = blocked;
		this.notify = notify;
	}

	public int getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public String getName() {
		return name;
	}

	public void setNotify(boolean notify) {
		this.notify = notify;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setHideCtrls(boolean hideCtrls) {
		this.hideCtrls = hideCtrls;
	}

	public String getToken() {
		return token;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public boolean isNotify() {
		return notify;
	}

	@Override
	public boolean equals(Object another) {
		// A null deviceId makes the device unequal to everything, itself included.
		return this.getDeviceId() != null ? this.getDeviceId().equals(((Device) another).getDeviceId()) : false;
	}

	public boolean isHideCtrls() {
		return hideCtrls;
	}

	@Override
	public String toString() {
		// Returns the name, so anything that renders a Device through toString shows its name.
		return name;
	}
	
}
