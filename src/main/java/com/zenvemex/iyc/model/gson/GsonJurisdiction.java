/*
 * Holds the settings of one jurisdiction as Gson maps them from JSON: identity, map geometry,
 * branding colours and images, coordinates, custom buttons, areas and typology lists. The
 * requests, news and alerts flags are not stored here; their accessors read and write the
 * GsonJurisdictionModules object. The no-arg constructor creates that object and the four
 * collections, so when a JSON document lacks these keys the fields are empty rather than null. The
 * typology, typology-node and origin-device lists have no such default, and stay null when their
 * keys are absent.
 */
package com.zenvemex.iyc.model.gson;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class GsonJurisdiction {
	private String key_name;
	private String name;
	private Collection<GsonCoordinate> geo_perimeter;
	private Collection<GsonCoordinate> geo_bound;
	private String jurisdiction_id;
	/**
	 * The JSON key only_registered_users fills this field; this class has no setter for it.
	 */
	@SerializedName("only_registered_users")
	private boolean need_user_registration_to_send_request;
	private boolean active;
	private String server_url;
	private String main_logo;
	private String icon;
	private String login_image;
	private String loading_image;
	private String color_button;
	private String color_font;
	private String color_icons;
	private String color_header_text;
	private String color_header_background;
	private String header_icon;
	private String mobile_default_locale;
	private Date reloaded_at;
	private Double lat;
	/**
	 * The JSON key is "long", which cannot be a Java field name because it is a keyword. Like lat
	 * this is a boxed Double, so it is null when absent.
	 */
	@SerializedName("long")
	private Double lng;
	private Collection<GsonCustomButton> buttons;
	private Date updated_datetime;
	private Collection<GsonAlertCategory> areas;
	private GsonJurisdictionModules modules;

	/**
	 * Filled from the snake_case key origin_devices; null if that key is missing.
	 */
	@SerializedName("origin_devices")
	private List<GsonOriginDevice> originDevices;

	@SerializedName("typology_nodes")
	private List<GsonTypologyNode> typologyNodes;

	private List<GsonTypology> typologies;

	/**
	 * Gson also calls this constructor, so these empty defaults stay in place for any key the JSON
	 * omits.
	 */
	public GsonJurisdiction() {
		geo_perimeter = new ArrayList<GsonCoordinate>();
		geo_bound = new ArrayList<GsonCoordinate>();
		buttons = new ArrayList<GsonCustomButton>();
		areas = new ArrayList<GsonAlertCategory>();
		modules = new GsonJurisdictionModules();
	}

	/**
	 * Chaining to this() keeps the empty collections and the modules object, so the module flag
	 * accessors work on instances built in code.
	 */
	public GsonJurisdiction(String jurisdiction_id){
		this();
		this.jurisdiction_id = jurisdiction_id;
	}
	/**
	 * Reads the flag from modules; after deserialization that is the object parsed from the JSON
	 * "modules" key when present, otherwise the default one.
	 */
	public boolean isRequests() {
		return modules.isRequests();
	}

	/**
	 * Writes into the shared modules object, so the change shows through isRequests and any other
	 * holder of that object.
	 */
	public void setRequests(boolean requests) {
		modules.setRequests(requests);
	}

	public boolean isNews() {
		return modules.isNews();
	}

	public void setNews(boolean news) {
		modules.setNews(news);
	}

	public boolean isAlerts() {
		return modules.isAlerts();
	}

	public void setAlerts(boolean alerts) {
		modules.setAlerts(alerts);
	}

	public String getKey_name() {
		return key_name;
	}
	public void setKey_name(String key_name) {
		this.key_name = key_name;
	}
	public String getMobile_default_locale() {
		return mobile_default_locale;
	}
	/**
	 * This getter and its neighbours down to getColor_header_background have no setters, so these
	 * values come only from deserialization.
	 */
	public String getHeader_icon() {
		return header_icon;
	}
	public String getColor_header_text() {
		return color_header_text;
	}
	public String getColor_header_background() {
		return color_header_background;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getJurisdiction_id() {
		return jurisdiction_id;
	}
	public void setJurisdiction_id(String jurisdiction_id) {
		this.jurisdiction_id = jurisdiction_id;
	}
	public boolean isNeed_user_registration_to_send_request() {
		return need_user_registration_to_send_request;
	}
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public String getServer_url() {
		return server_url;
	}
	public void setServer_url(String server_url) {
		this.server_url = server_url;
	}
	public String getMain_logo() {
		return main_logo;
	}
	public void setMain_logo(String main_logo) {
		this.main_logo = main_logo;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getLogin_image() {
		return login_image;
	}
	public void setLogin_image(String login_image) {
		this.login_image = login_image;
	}
	public String getLoading_image() {
		return loading_image;
	}
	public void setLoading_image(String loading_image) {
		this.loading_image = loading_image;
	}
	public String getColor_button() {
		return color_button;
	}
	public void setColor_button(String color_button) {
		this.color_button = color_button;
	}
	public String getColor_font() {
		return color_font;
	}
	public void setColor_font(String color_font) {
		this.color_font = color_font;
	}
	public String getColor_icons() {
		return color_icons;
	}
	public void setColor_icons(String color_icons) {
		this.color_icons = color_icons;
	}
	public Double getLat() {
		return lat;
	}
	public void setLat(Double lat) {
		this.lat = lat;
	}
	public Double getLng() {
		return lng;
	}
	public void setLng(Double lng) {
		this.lng = lng;
	}
	public Date getReloaded_at() {
		return reloaded_at;
	}
	public void setReloaded_at(Date reloaded_at) {
		this.reloaded_at = reloaded_at;
	}
	public Collection<GsonCoordinate> getGeo_perimeter() {
		return geo_perimeter;
	}
	public void setGeo_perimeter(Collection<GsonCoordinate> geo_perimeter) {
		this.geo_perimeter = geo_perimeter;
	}
	public Collection<GsonCoordinate> getGeo_bound() {
		return geo_bound;
	}
	public void setGeo_bound(Collection<GsonCoordinate> geo_bound) {
		this.geo_bound = geo_bound;
	}
	public Collection<GsonCustomButton> getButtons() {
		return buttons;
	}
	public void setButtons(Collection<GsonCustomButton> buttons) {
		this.buttons = buttons;
	}
	public Date getUpdated_datetime() {
		return updated_datetime;
	}
	public void setUpdated_datetime(Date updated_datetime) {
		this.updated_datetime = updated_datetime;
	}

	public Collection<GsonAlertCategory> getAreas () {
		return areas;
	}
	public void setAreas (Collection<GsonAlertCategory> areas) {
		this.areas = areas;
	}
	/**
	 * Returns Object's default text, the class name and hash code, with no field values.
	 */
	@Override
	public String toString() {
		return super.toString();
	}

	public List<GsonTypology> getTypologies() {
		return typologies;
	}

	public void setTypologies(List<GsonTypology> typologies) {
		this.typologies = typologies;
	}

	public List<GsonTypologyNode> getTypologyNodes() {
		return typologyNodes;
	}

	public void setTypologyNodes(List<GsonTypologyNode> typologyNodes) {
		this.typologyNodes = typologyNodes;
	}

	public List<GsonOriginDevice> getOriginDevices() {
		return originDevices;
	}

	public void setOriginDevices(List<GsonOriginDevice> originDevices) {
		this.originDevices = originDevices;
	}
}
