/*
 * A plain holder that pairs a Glide id with a name. It has an empty constructor with setters for
 * filling the fields later, plus a two-argument constructor.
 */
package com.ixbeto.glideapp.model;

public class NonRelevantGlideIds {
	private String glideName;
	private Long glideId;
	public NonRelevantGlideIds(){
		
	}
	public String getGlideName() {
		return glideName;
	}
	public Long getGlideId() {
		return glideId;
	}
	public void setGlideName(String glideName) {
		this.glideName = glideName;
	}
	public void setGlideId(Long glideId) {
		this.glideId = glideId;
	}
	public NonRelevantGlideIds(Long glideId, String glideName) {
		this.glideId = glideId;
		this.glideName = glideName;
	}
	
}
