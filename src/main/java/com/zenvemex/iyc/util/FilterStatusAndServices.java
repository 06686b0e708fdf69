/*
 * Holds the status typology nodes and services that a request list is filtered by, and renders
 * them as a SQL-style predicate. Both lists start full: the constructor loads the nodes from
 * TypologyNode.selectTypologyNodes and the current jurisdiction's child services. The toggle
 * methods then remove or re-add single entries. Each toggle raises a changed flag that
 * getPredicate clears, so a caller can poll didChange to learn when the predicate must be rebuilt.
 */
package com.zenvemex.iyc.util;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.database.entity.TypologyNode;

import java.util.List;

public class FilterStatusAndServices {

	private List<TypologyNode> status;
	private List<Service> services;
	private boolean changed;
	private final boolean filterMyRequests;
				
	public FilterStatusAndServices(boolean filterMyRequests) {
		this.filterMyRequests = filterMyRequests;
	    loadStatus();
	    loadServices();
	}
	
	public boolean isFilteringMyRequests() {
		return filterMyRequests;
	}
	
	public boolean didChange() {
		return changed;
	}
	
	/**
	 * Joins the ids in list order as quoted values. For example, status ids a and b with service
	 * s1 give "typology_node IN ('a', 'b') AND service_id IN ('s1')". Calling this resets the
	 * changed flag.
	 */
	public String getPredicate() {
		changed = false;

		String predicate = "";
		
		if (status.size() > 0) {
			predicate += "typology_node IN ('" + status.get(0).getId() + "'";
			for (int i = 1; i < status.size(); i++) {
				predicate += ", \'" + status.get(i).getId() + "\'";
			}
			predicate += ")";
		} else {
			predicate += "typology_node IN ()";
		}
		
		if (services.size() > 0) { 
			predicate += " AND service_id IN ('" + services.get(0).getService_id() + "'";

			for (int i = 1; i < services.size(); i++) {
				predicate += ", \'" + services.get(i).getService_id() + "\'";
			}
			predicate += ")";
		} else {
			predicate += " AND service_id IN ()";
		}
		
		return predicate;
	}
	
	public boolean hasStatus(TypologyNode status) {
		return this.status.contains(status);
	}
	
	public boolean hasService(Service service) {
		return this.services.contains(service);
	}
	
	/**
	 * Calls TypologyNode.selectTypologyNodes again rather than returning the status field that the
	 * toggles modify.
	 */
	public List<TypologyNode> getVisibleStatus() {
		return TypologyNode.selectTypologyNodes();
	}
	
	public List<Service> getServices() {
		return services;
	}
	
	private void loadStatus() {
		this.status = TypologyNode.selectTypologyNodes();
	}
	
	private void loadServices() {
		this.services = ApplicationController.getCurrentJurisdiction().getChildServices();
	}
	
	public void toggleStatus(TypologyNode status) {
		changed = true;
		if (this.status.contains(status)) {
			this.status.remove(status);
		} else {
			this.status.add(status);
		}
	}
	
	public void toggleService(Service service) {
		changed = true;
		if (services.contains(service)) {
			services.remove(service);
		} else {
			services.add(service);
		}
	}
}
