package com.zenvemex.iyc.model.gson;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.util.Date;

public class GsonRequestMedia implements Parcelable{
	private String media_code;
	private String type;
	private String media_url;
	private GsonRequest request;
	private Date created_at;

	public GsonRequestMedia() {
		super();
		created_at = new Date();
	}

	/** Exemplo de type: "image/png"*/
	public GsonRequestMedia(String type, String media_url) {
		super();
		created_at = new Date();
		if (media_url.startsWith("/"))
			this.media_url = "file:///"+media_url;
		else
			this.media_url = media_url;
		this.type = type;
	}
	public String getType() {
		// A null type is derived from the URL's file extension, for example "jpg", and cached.
		if (type==null)
			type = MimeTypeMap.getFileExtensionFromUrl(media_url);
		return type;
	}
	/** Exemplo de type: "image/png"*/
	public void setType(String type) {
		// An empty type becomes "image/png", and null is kept so that getType can derive it.
		this.type = type!=null && type.isEmpty() ? "image/png" : type;
	}
	public String getMedia_code() {
		return media_code;
	}
	public void setMedia_code(String media_code) {
		this.media_code = media_code;
	}
	public GsonRequest getRequest() {
		return request;
	}
	/**
	 * Returns this so that calls can be chained.
	 */
	public GsonRequestMedia setRequest(GsonRequest request) {
		this.request = request;
		return this;
	}
	public String getMedia_url() {
		return media_url;
	}
	public void setMedia_url(String media_url) {
		this.media_url = media_url;
	}
	public String getMedia_url_for_send() {
		return media_url.startsWith("file:///") ? media_url.substring("file:///".length()) : media_url;
	}
	public Date getCreated_at() {
		return created_at;
	}
	public void setCreated_at(Date created_at) {
		this.created_at = created_at;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(media_code);	
		dest.writeString(type);	
		dest.writeString(media_url);	
		dest.writeLong(created_at.getTime());
	}
	void readFromParcel(Parcel in) {
		try{
		media_code = in.readString();
		}catch(Exception e){
			media_code = null;
		}
		// The request is not part of the parcel, so unparcelled media has no request.
		request = null;
		type = in.readString();
		try{
		media_url = in.readString();
		}catch(Exception e){
			media_url = null;
		}
		// If the timestamp cannot be read, the time of unparcelling is used.
		try{
			created_at = new Date(in.readLong());
		}catch (Exception e) {
			created_at = new Date();
		}
	}

	public static final Parcelable.Creator<GsonRequestMedia> CREATOR
	= new Parcelable.Creator<GsonRequestMedia>() {
		public GsonRequestMedia createFromParcel(Parcel in) {
			return new GsonRequestMedia(in);
		}

		public GsonRequestMedia[] newArray(int size) {
			return new GsonRequestMedia[size];
		}
	};
	public GsonRequestMedia(Parcel in){
		readFromParcel(in);
	}

}
