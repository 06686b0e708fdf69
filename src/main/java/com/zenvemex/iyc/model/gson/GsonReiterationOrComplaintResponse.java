/*
 * Read-only view of a reiteration or complaint response, filled only by deserialization since it
 * has just getters.
 */
package com.zenvemex.iyc.model.gson;

public class GsonReiterationOrComplaintResponse {
	private String id;
	private GsonRequest request;
	private String description;
	private String email;
	private String first_name;
	private String last_name;
	/**
	 * Kept as the raw string from the data; it is never parsed into a date.
	 */
	private String datetime;
	
	
	public String getId() {
		return id;
	}
	public GsonRequest getRequest() {
		return request;
	}
	public String getDescription() {
		return description;
	}
	public String getEmail() {
		return email;
	}
	public String getFirst_name() {
		return first_name;
	}
	public String getLast_name() {
		return last_name;
	}
	public String getDatetime() {
		return datetime;
	}
	
	
}
