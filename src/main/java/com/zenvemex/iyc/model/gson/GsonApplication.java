/*
 * Data holder for application settings, with each field named after its snake_case JSON key
 * because no field carries a @SerializedName. Most fields have a matching getter and setter.
 * base_uri, tutorial_count and custom_design have getters only, so they are set only by
 * deserialization or by their initializer. Code-side construction goes through the public
 * two-argument constructor.
 */
package com.zenvemex.iyc.model.gson;

import java.util.List;

public class GsonApplication {
	private boolean active;
	private boolean custom_design;
	private String name;
	private String server_url;
	private String jurisdiction_id;
	private String default_jurisdiction_id;
	private String api_key;
	private String email;
	private String logo;
	private String promo_web;
	private String promo_text;
	private String base_uri;
	private String landing_page;
	/**
	 * Initializer runs inside the no-arg constructor, so the count stays 5 unless the data being
	 * deserialized supplies its own value.
	 */
	private int tutorial_count = 5;


	private List<GsonLanguage> languages;
	private boolean forbid_share;

	/**
	 * Gson can call this private no-arg constructor by reflection, which lets the tutorial_count
	 * default of 5 apply.
	 */
	private GsonApplication(){
	}
	/**
	 * Sets only the key and server URL; active is left false, the strings and languages stay null,
	 * and tutorial_count is 5.
	 */
	public GsonApplication(String api_key, String server_url) {
		super();
		this.api_key = api_key;
		this.server_url = server_url;
	}
	
	public String getLanding_page() {
		return landing_page;
	}


	public void setLanding_page(String landing_page) {
		this.landing_page = landing_page;
	}


	public int getTutorial_count() {
		return tutorial_count;
	}



	/**
	 * Inverts active, so an instance where active was never set reports true here.
	 */
	public boolean isNotActive() {
		return !active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public String getDefault_jurisdiction_id() {
		return default_jurisdiction_id;
	}
	public void setDefault_jurisdiction_id(String default_jurisdiction_id) {
		this.default_jurisdiction_id = default_jurisdiction_id;
	}

	public List<GsonLanguage>getLanguages(){
		return languages;
	}


	public void setLanguages(List<GsonLanguage> languages) {
		this.languages = languages;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getLogo() {
		return logo;
	}
	public void setLogo(String logo) {
		this.logo = logo;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPromo_web() {
		return promo_web;
	}
	public void setPromo_web(String promo_web) {
		this.promo_web = promo_web;
	}
	public String getPromo_text() {
		return promo_text;
	}
	public void setPromo_text(String promo_text) {
		this.promo_text = promo_text;
	}
	public String getServer_url() {
		return server_url;
	}
	public void setServer_url(String server_url) {
		this.server_url = server_url;
	}
	public String getBase_uri() {
		return this.base_uri;
	}
	public String getJurisdiction_id() {
		return jurisdiction_id;
	}
	public void setJurisdiction_id(String jurisdiction_id) {
		this.jurisdiction_id = jurisdiction_id;
	}
	public String getApi_key() {
		return api_key;
	}
	public void setApi_key(String api_key) {
		this.api_key = api_key;
	}
	public boolean isForbid_share() {
		return forbid_share;
	}
	public void setForbid_share(boolean forbid_share) {
		this.forbid_share = forbid_share;
	}
	public boolean isCustom_design() {
		return custom_design;
	}
	
	
	
}
