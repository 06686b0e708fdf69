/*
 * A Parcelable answer to one service metadata field. It holds either a single value or, when
 * multivalue is set, a list of values that are toggled on and off. It encodes itself as form
 * fields named attribute[key] or attribute[key][] for RequestTemplate's request body. The values
 * list is created lazily by getValues, which both the parcel constructor and toggleValue rely on.
 */
package com.zenvemex.iyc.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RequestTemplateMetadata implements Parcelable{
	private String key;
	private String value;
    private boolean multivalue;
    private List<String> values;

	public RequestTemplateMetadata() {
	}

    public RequestTemplateMetadata(Parcel pc) {
        this.key = pc.readString();
        this.value = pc.readString();
        // Reads in writeToParcel's order, and any non-zero int counts as multivalue.
        this.multivalue = pc.readInt() != 0;
        pc.readList(getValues(), String.class.getClassLoader());
    }

    public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}

    public List<String> getValues() {
        if (values == null)
            values = new ArrayList<String>();
        return values;
    }

    public boolean isMultivalue() {
        return multivalue;
    }

    public void setMultivalue(boolean multivalue) {
        this.multivalue = multivalue;
    }

    /**
     * Adds the value if absent and removes it if present, so toggling "a" twice leaves the list as
     * it was. Calling getValues first makes sure the list exists before the values field is used
     * directly.
     */
    public void toggleValue(String tmpValue) {
        if (getValues().contains(tmpValue)) {
            values.remove(tmpValue);
        } else {
            values.add(tmpValue);
        }
    }

    /**
     * The trailing [] marks a multivalue field, so each of its values is sent under the same name.
     */
    public String getEncodedKey() {
        if (isMultivalue()) {
            return "attribute[" + getKey() + "][]";
        } else {
            return "attribute[" + getKey() + "]";
        }
    }

    /**
     * Emits one encodedKey=value pair per value, both URL-encoded and joined with '&'. For
     * example, key tags with values "a b" and "c" gives
     * "attribute%5Btags%5D%5B%5D=a+b&attribute%5Btags%5D%5B%5D=c". Returns null when there are no
     * values, which RequestTemplate treats as nothing to send.
     */
    public String getEncodedData() {
        if (getValues().size() != 0) {
            StringBuilder result = new StringBuilder();
            String encodedKey = getEncodedKey();
            boolean first = true;

            for (String value : getValues()) {
                try {
                    if (first) {
                        first = false;
                    } else {
                        result.append("&");
                    }
                    result.append(URLEncoder.encode(encodedKey, "UTF-8"));
                    result.append("=");
                    result.append(URLEncoder.encode(value, "UTF-8"));
                } catch (Exception ignore) {}
            }
            return result.toString();
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeString(this.value);
        dest.writeInt(this.multivalue ? 1 : 0);
        dest.writeList(this.values);
    }

    public static final Creator<RequestTemplateMetadata> CREATOR = new Creator<RequestTemplateMetadata>() {
        @Override
        public RequestTemplateMetadata createFromParcel(Parcel pc) {
            return new RequestTemplateMetadata(pc);
        }

        @Override
        public RequestTemplateMetadata[] newArray(int size) {
            return new RequestTemplateMetadata[size];
        }
    };
}
