/*
 * A mutable bean for the upgrade details read from the server: version, download url and
 * description text, each null until its setter is called.
 */
package com.cn.vellarex.ebook.entity;

/**
 * 升级信息：服务器上升级文件里的 version、url、description
 */
public class UpdataInfo {
	
	private String version;
	private String url;
	private String description;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
