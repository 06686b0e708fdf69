/*
 * Media attachment tied to a GsonAlert that can be sent between Android components as a
 * Parcelable. The parcel carries media_code, type, media_url and created_at as epoch milliseconds,
 * and they are read back in that order. The alert link is not written and comes back as null.
 */
package com.zenvemex.iyc.model.gson;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.util.Date;

public class GsonCommuniqueMedia implements Parcelable{
	private String media_code;
	private String type;
	private String media_url;
	private GsonAlert alert;
	private Date created_at;

	public GsonCommuniqueMedia() {
		super();
		created_at = new Date();
	}
	/** Exemplo de type: "image/png"*/
	public GsonCommuniqueMedia(String type, String media_url) {
		super();
		this.created_at = new Date();
		this.media_url = media_url;
		this.type = type;
	}
	/**
	 * A null type is filled lazily from the file extension of media_url and then cached. For
	 * ".../photo.png" the result is "png", not a MIME type.
	 */
	public String getType() {
		if (type==null)
			type = MimeTypeMap.getFileExtensionFromUrl(media_url);
		return type;
	}
	/** Exemplo de type: "image/png"*/
	public void setType(String type) {
		// An empty string becomes "image/png"; null stays null, so getType later derives it from
		// the URL.
		this.type = type!=null && type.isEmpty() ? "image/png" : type;
	}
	public String getMedia_code() {
		return media_code;
	}
	public void setMedia_code(String media_code) {
		this.media_code = media_code;
	}
	public GsonAlert getAlert() {
		return alert;
	}
	public void setAlert(GsonAlert alert) {
		this.alert = alert;
	}
	public String getMedia_url() {
		return media_url;
	}
	public void setMedia_url(String media_url) {
		this.media_url = media_url;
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
		// The field order here must match readFromParcel. Every constructor sets created_at, which
		// getTime below reads.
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
		// alert is never parcelled, so it is always null after unparcelling.
		alert = null;
		type = in.readString();
		try{
		media_url = in.readString();
		}catch(Exception e){
			media_url = null;
		}
		// If the timestamp cannot be read, the current time is used instead.
		try{
			created_at = new Date(in.readLong());
		}catch (Exception e) {
			created_at = new Date();
		}
	}

	/**
	 * Android uses this factory to rebuild instances from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<GsonCommuniqueMedia> CREATOR
	= new Parcelable.Creator<GsonCommuniqueMedia>() {
		public GsonCommuniqueMedia createFromParcel(Parcel in) {
			return new GsonCommuniqueMedia(in);
		}

		public GsonCommuniqueMedia[] newArray(int size) {
			return new GsonCommuniqueMedia[size];
		}
	};
	public GsonCommuniqueMedia(Parcel in){
		readFromParcel(in);
	}

}
