package com.zallezo.cloudcast;

import java.io.Serializable;

public class Device implements Serializable {
	
	private int id;
	private String name;
	private String deviceId;
	private String token;
	private boolean active;
	private boolean online;
	private boolean video;
	
	public Device() {
		id = -1;
	}
	
	public Device(String deviceId, String token) {
		this(-1, null, deviceId, token, false, false, false);
	}
	
	public Device(int id, String name, String deviceId, String token, boolean online, boolean video, boolean active) {
		this.id = id;
		this.name = name;
		this.deviceId = deviceId;
		this.token = token;
		this.active = active;
		this.online = online;
		this.video = video;
	}

	public int getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public String getName() {
		return name;
	}

	public void setVideo(boolean video) {
		this.video = video;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getToken() {
		return token;
	}

	public boolean isOnline() {
		return online;
	}

	public boolean isVideo() {
		return video;
	}

	@Override
	public boolean equals(Object another) {
		return this.getDeviceId() != null ? this.getDeviceId().equals(((Device) another).getDeviceId()) : false;
	}

	public boolean isActive() {
		return active;
	}

	@Override
	public String toString() {
		return name;
	}
	
}
