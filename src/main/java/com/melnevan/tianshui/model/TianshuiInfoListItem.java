/*
 * Plain data holder for one entry of the home-page info list, per its class comment: owner,
 * stName, stAvatar, created (kept as text), msgTypeName, id, content and a list of URLItem images.
 * Each field is read and written only through a matching getter and setter, with no checks,
 * defaults or conversion.
 */
package com.melnevan.tianshui.model;

import java.util.ArrayList;

/**
 * 首页天水资讯listitem类
 *
 */
public class TianshuiInfoListItem {
	private boolean owner;
	private String created;
	private String msgTypeName;
	private String content;
	private String id;
	private String stAvatar;
	/**
	 * Null until setImages is called; the getter returns this same list object, so edits made
	 * through it change the item.
	 */
	private ArrayList<URLItem> images;
	private String stName;

	public String getMsgTypeName() {
		return msgTypeName;
	}

	public void setMsgTypeName(String msgTypeName) {
		this.msgTypeName = msgTypeName;
	}

	public boolean isOwner() {
		return owner;
	}

	public void setOwner(boolean owner) {
		this.owner = owner;
	}

	public String getStName() {
		return stName;
	}

	public void setStName(String stName) {
		this.stName = stName;
	}

	public String getStAvatar() {
		return stAvatar;
	}

	public void setStAvatar(String stAvatar) {
		this.stAvatar = stAvatar;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public ArrayList<URLItem> getImages() {
		return images;
	}

	public void setImages(ArrayList<URLItem> images) {
		this.images = images;
	}

}
