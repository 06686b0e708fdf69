/*
 * A Parcelable draft of a service request as it is being filled in: service, location, address,
 * description, visibility, metadata answers and attached media. The metadata and media lists are
 * created lazily by their getters, so the adders and the parcel constructor can append to them
 * even when they were never set. hasValidMetadata checks the answers against the chosen service's
 * required metadata. getRequestMetadataEncoded turns the answers into a form-urlencoded body
 * fragment. Parcel writing and reading use the same field order, and any new field must follow
 * that order in both places.
 */
package com.zenvemex.iyc.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.database.entity.ServiceMetadata;
import com.zenvemex.iyc.model.database.entity.Typology;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RequestTemplate implements Parcelable {

    public static final String REQUEST_METADATA_KEY = "REQUEST_METADATA_KEY";

    private String service_request_id;

    private String token;

    private String service_id;

    private Typology typology;

    /**
     * Both coordinates start at -1 until a setter replaces them, and getLatLng wraps whatever
     * values are present.
     */
    private double location_lat = -1d;
    private double location_lng = -1d;

    private String address_string;
    private String request_description;

    private boolean is_public = true;
    private List<RequestTemplateMetadata> metadata;
    private List<RequestTemplateMedia> media;

    public RequestTemplate() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them. The lists are filled through
     * getMetadata and getMedia, which create them first.
     */
    public RequestTemplate(Parcel pc) {
        this.token = pc.readString();
        this.service_request_id = pc.readString();
        this.service_id = pc.readString();
        this.location_lat = pc.readDouble();
        this.location_lng = pc.readDouble();
        this.address_string = pc.readString();
        this.request_description = pc.readString();
        // is_public travels as an int, with 1 meaning true.
        this.is_public = pc.readInt() == 1;
        pc.readList(getMetadata(), RequestTemplateMetadata.class.getClassLoader());
        pc.readList(getMedia(), RequestTemplateMedia.class.getClassLoader());
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getService_request_id() {
        return service_request_id;
    }

    public void setService_request_id(String service_request_id) {
        this.service_request_id = service_request_id;
    }

    /**
     * Looks the service up by id on each call, and returns null when no service id is set.
     */
    public Service getService() {
        return getService_id() == null ? null : Service.getService(service_id);
    }

    public String getService_id() {
        return service_id;
    }

    /**
     * Changing the service drops all metadata answers and resets is_public to true. The answers
     * are matched by one service's metadata codes, as hasValidMetadata does, so they would not fit
     * another service.
     */
    public void setService_id(String service_id) {
        this.setMetadata(null);
        this.is_public = true;
        this.service_id = service_id;
    }

    public LatLng getLatLng() {
        return new LatLng(location_lat, location_lng);
    }

    public double getLocation_lat() {
        return location_lat;
    }

    public void setLocation_lat(double location_lat) {
        this.location_lat = location_lat;
    }

    public double getLocation_lng() {
        return location_lng;
    }

    public void setLocation_lng(double location_lng) {
        this.location_lng = location_lng;
    }

    public String getAddress_string() {
        return address_string;
    }

    public void setAddress_string(String address_string) {
        this.address_string = address_string;
    }

    public String getRequest_description() {
        return request_description;
    }

    public void setRequest_description(String request_description) {
        this.request_description = request_description;
    }

    public boolean isPublic() {
        return is_public;
    }

    public void setPublic(boolean is_public) {
        this.is_public = is_public;
    }

    public Typology getTypology() {
        return typology;
    }

    public void setTypology(Typology typology) {
        this.typology = typology;
    }

    public void addMetadata(RequestTemplateMetadata requestTemplateMetadata) {
        getMetadata().add(requestTemplateMetadata);
    }

    /**
     * Linear search that returns the first entry whose key equals metadataCode, or null when none
     * does.
     */
    public RequestTemplateMetadata getMetadataWithCode(String metadataCode) {
        for (RequestTemplateMetadata requestTemplateMetadata : getMetadata()) {
            if (requestTemplateMetadata.getKey().equals(metadataCode)) {
                return requestTemplateMetadata;
            }
        }
        return null;
    }

    public List<RequestTemplateMetadata> getMetadata() {
        if (metadata == null) {
            metadata = new ArrayList<RequestTemplateMetadata>();
        }
        return metadata;
    }

    public void setMetadata(List<RequestTemplateMetadata> metadata) {
        this.metadata = metadata;
    }

    public List<RequestTemplateMedia> getMedia() {
        if (media == null) {
            media = new ArrayList<RequestTemplateMedia>();
        }
        return media;
    }

    public void setMedia(List<RequestTemplateMedia> media) {
        this.media = media;
    }

    /**
     * Builds a form-urlencoded string from the metadata in list order, putting '&' only between
     * emitted parts. Multivalue entries contribute their own encoded pairs, single-value entries
     * an encoded attribute[key]=value, and entries with no value or no values are skipped. For
     * example, color=red plus tags [a, b] gives
     * "attribute%5Bcolor%5D=red&attribute%5Btags%5D%5B%5D=a&attribute%5Btags%5D%5B%5D=b". It
     * returns null for an empty list and an empty string when every entry is skipped.
     */
    public String getRequestMetadataEncoded() {
        if (getMetadata().size() != 0) {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (RequestTemplateMetadata requestTemplateMetadata : metadata) {
                // An exception while encoding one entry is swallowed, and the loop moves on to the
                // next entry.
                try {
                    if (requestTemplateMetadata.isMultivalue()) {
                        String multiValueMetadata = requestTemplateMetadata.getEncodedData();
                        if (multiValueMetadata != null) {
                            if (first) {
                                first = false;
                            } else {
                                result.append("&");
                            }
                            result.append(requestTemplateMetadata.getEncodedData());
                        }
                    } else {
                        if (requestTemplateMetadata.getValue() != null) {
                            if (first) {
                                first = false;
                            } else {
                                result.append("&");
                            }
                            result.append(URLEncoder.encode(requestTemplateMetadata.getEncodedKey(), "UTF-8"));
                            result.append("=");
                            result.append(URLEncoder.encode(requestTemplateMetadata.getValue(), "UTF-8"));
                        }
                    }
                } catch (Exception ignore) {}
            }

            return result.toString();
        }
        return null;
    }

    /**
     * Passes only if every required metadata of the selected service has an entry here with a
     * value, or, for multivalue entries, at least one value. Optional service metadata and entries
     * the service does not define are ignored. getService() must return a service for this call.
     */
    public boolean hasValidMetadata() {
        List<ServiceMetadata> serviceMetadatas = getService().getServiceMetadatas();

        for (ServiceMetadata serviceMetadata : serviceMetadatas) {

            if (!serviceMetadata.isRequired()) {
                continue;
            }

            RequestTemplateMetadata requestTemplateMetadata = getMetadataWithCode(serviceMetadata.getCode());

            // Multivalue entries are judged by getValues() and single ones by getValue(), the same
            // way getRequestMetadataEncoded reads them.
            if (requestTemplateMetadata == null || (!requestTemplateMetadata.isMultivalue() ? requestTemplateMetadata.getValue() == null : requestTemplateMetadata.getValues().size() == 0)) {
                return false;
            }
        }

        return true;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.token);
        dest.writeString(this.service_request_id);
        dest.writeString(this.service_id);
        dest.writeDouble(this.location_lat);
        dest.writeDouble(this.location_lng);
        dest.writeString(this.address_string);
        dest.writeString(this.request_description);
        dest.writeInt(this.is_public ? 1 : 0);
        dest.writeList(this.metadata);
        dest.writeList(this.media);
    }

    /**
     * Required by Parcelable, and rebuilds instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<RequestTemplate> CREATOR =
            new Parcelable.Creator<RequestTemplate>() {
                public RequestTemplate createFromParcel(Parcel pc) {
                    return new RequestTemplate(pc);
                }

                public RequestTemplate[] newArray(int size) {
                    return new RequestTemplate[size];
                }
            };
}
