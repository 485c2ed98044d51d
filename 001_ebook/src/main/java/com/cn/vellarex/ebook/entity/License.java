/*
 * A mutable holder for a license, its sid and a download url. Each field starts as "" rather than
 * null, so a getter returns null only after null was set.
 */
package com.cn.vellarex.ebook.entity;

public class License {
	
	private String license="";
	private String sid="";
	private String downloadUrl="";

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

}
