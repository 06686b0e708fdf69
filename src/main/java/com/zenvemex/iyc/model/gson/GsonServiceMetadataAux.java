/*
 * Holds an id with a final list of GsonServiceMetadata attributes. The private constructor sets
 * the list to empty.
 */
package com.zenvemex.iyc.model.gson;

import java.util.ArrayList;

public class GsonServiceMetadataAux {
	public String id;
	public final ArrayList<GsonServiceMetadata> attributes;
	private GsonServiceMetadataAux(){
		attributes = new ArrayList<GsonServiceMetadata>();
	}

}
