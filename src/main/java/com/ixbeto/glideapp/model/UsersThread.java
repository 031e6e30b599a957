package com.ixbeto.glideapp.model;

import java.io.Serializable;

/**
 * Serializable thread record; all fields are boxed and may be null unless set.
 */
public class UsersThread implements Serializable{

	private String name;
	/**
	 * Boxed, so an unset id is null; unboxing it into a long would throw.
	 */
	private Long serverThreadId;
	private String threadKey;
	private Boolean active;

	/**
	 * No-argument constructor leaves every field null, for use with setters or serialization.
	 */
	public UsersThread() {
		
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}


	/**
	 * @return the serverThreadId
	 */
	public Long getServerThreadId() {
		return serverThreadId;
	}

	/**
	 * @return the active
	 */
	public Boolean getActive() {
		return active;
	}

	/**
	 * @return the threadKey
	 */
	public String getThreadKey() {
		return threadKey;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param serverThreadId the serverThreadId to set
	 */
	public void setServerThreadId(Long serverThreadId) {
		this.serverThreadId = serverThreadId;
	}

	/**
	 * @param active the active to set
	 */
	public void setActive(Boolean active) {
		this.active = active;
	}

	/**
	 * @param threadKey the threadKey to set
	 */
	public void setThreadKey(String threadKey) {
		this.threadKey = threadKey;
	}

	/**
	 * @param serverThreadId
	 * @param name
	 * @param threadKey
	 * @param active
	 */
	public UsersThread(Long serverThreadId, String name, String threadKey, Boolean active) {
		this.serverThreadId = serverThreadId;
		this.name = name;
		this.threadKey = threadKey;
		this.active = active;
	}


}
