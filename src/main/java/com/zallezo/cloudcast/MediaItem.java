/*
 * A serializable media record holding an id, title, URL, icon and file name; two items are equal
 * when their URLs match. Each constructor except the no-argument one calls the five-argument one,
 * using -1 as the id and null for any field not given.
 */
package com.zallezo.cloudcast;

import android.graphics.Bitmap;

import java.io.Serializable;

public class MediaItem implements Serializable {
	
	private int id;
	private String title;
	private String url;
	private Bitmap icon;
	private String fileName;
	
	public MediaItem() {
		id = -1;
	}
	
	public MediaItem(int id, String title, String url, String fileName) {
		this(id, title, url, fileName, null);
	}
	
	public MediaItem(String url) {
		this(-1, null, url, null, null);
	}
	
	public MediaItem(String title, String url) {
		this(-1, title, url, null, null);
	}
	
	public MediaItem(String title, String url, Bitmap icon) {
		this(-1, title, url, null, icon);
	}
	
	public MediaItem(int id, String title, String url, String fileName, Bitmap icon) {
		
		this.id = id;
		this.title = title;
		this.url = url;
		this.fileName = fileName;
		this.icon = icon;
	}
	
	public int getId() {
		return id;
	}
	
	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public Bitmap getIcon() {
		return icon;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	@Override
	public boolean equals(Object another) {
		// The argument must be a MediaItem because it is cast without a check. A null URL makes
		// the item unequal to everything, itself included.
		return this.getUrl() != null ? this.getUrl().equals(((MediaItem) another).getUrl()) : false;
	}
}
