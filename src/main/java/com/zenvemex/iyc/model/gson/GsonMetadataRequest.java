/*
 * Links a GsonServiceMetadata definition to a GsonRequest with a string value, plus an optional
 * key_internal.
 */
package com.zenvemex.iyc.model.gson;

public class GsonMetadataRequest {
	private GsonServiceMetadata serviceMetadata;
	private String key_internal;
	private String value;
	private GsonRequest request;

	/**
	 * key_internal is left null here and must be set separately when needed.
	 */
	public GsonMetadataRequest(GsonServiceMetadata serviceMetadata, GsonRequest request, String value){
		super();
		this.serviceMetadata = serviceMetadata;
		this.request = request;
		this.value = value;
	}

	/**
	 * No-arg constructor for deserialization; every field starts null.
	 */
	public GsonMetadataRequest(){}

	public GsonServiceMetadata getServiceMetadata() {
		return serviceMetadata;
	}

	public void setServiceMetadata(GsonServiceMetadata serviceMetadata) {
		this.serviceMetadata = serviceMetadata;
	}

	public String getKey_internal(){
		return key_internal;
	}

	public void setKey_internal(String key_internal){
		this.key_internal = key_internal;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	public GsonRequest getRequest() {
		return request;
	}
	public void setRequest(GsonRequest request) {
		this.request = request;
	}
}
