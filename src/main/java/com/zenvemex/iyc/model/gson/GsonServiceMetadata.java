/*
 * Holds one question a service asks, as Gson reads it, and values lists its choices, each with a
 * key and a name. The booleans are read through getters with a get prefix. sequence, required and
 * variable read as 0 or false when their keys are absent.
 */
package com.zenvemex.iyc.model.gson;

import java.util.List;

/**
 * Gson model of one question a service asks with a request.
 */
public class GsonServiceMetadata {
    private String service_metadata_code;
    private String code;
    private String datatype;
    private String datatype_description;
    private String description;
    private boolean required;
    private int sequence;
    private boolean variable;
    /**
     * values is null when the JSON has no values key.
     */
    private List<GsonServiceMetadataValue> values;

    public String getService_metadata_code() {
        return service_metadata_code;
    }

    public String getCode() {
        return code;
    }

    public String getDatatype() {
        return datatype;
    }

    public String getDatatype_description() {
        return datatype_description;
    }

    public String getDescription() {
        return description;
    }

    public boolean getRequired() {
        return required;
    }

    public int getSequence() {
        return sequence;
    }

    public boolean getVariable() {
        return variable;
    }

    public List<GsonServiceMetadataValue> getValues() {
        return values;
    }
}
