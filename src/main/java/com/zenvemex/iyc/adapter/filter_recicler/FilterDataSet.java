/*
 * Loads the typologies of the current jurisdiction, along with each one's typology nodes and
 * selectable services, and derives the flat row layout that the filter adapter and its holders
 * share. The counts and the list of heading positions are package fields that those classes read
 * directly. init must run once after construction: it fills the maps before computing heading
 * positions, and a second call would add to the counts and positions again.
 */
package com.zenvemex.iyc.adapter.filter_recicler;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.database.entity.Typology;
import com.zenvemex.iyc.model.database.entity.TypologyNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class FilterDataSet {

    int typologiesCount = 0;
    int totalTypologyNodesCount = 0;
    int totalServicesCount = 0;

    /**
     * Adapter positions of the typology headings: the first typologies.size() entries belong to
     * the node section in typology order, and the rest to the services section.
     */
    List<Integer> positionsForTypologyTitles = new ArrayList<>();

    /**
     * Keyed by the same Typology instances held in typologies, which are also the instances used
     * for lookups.
     */
    HashMap<Typology, List<Service>> services;
    HashMap<Typology, List<TypologyNode>> typologyNodes;
    List<Typology> typologies;

    private Jurisdiction jurisdiction;

    FilterDataSet() {
        jurisdiction = ApplicationController.getCurrentJurisdiction();
        services = new HashMap<>();
        typologyNodes = new HashMap<>();
        typologies = new ArrayList<>();
    }

    public void init() {
        initTypologies();
        for (Typology t : typologies) {
            initServices(t);
            initTypologyNodes(t);
        }
        initPositionsForTypologyTitles();
    }

    private void initTypologies() {
        typologies = Typology.selectTypologies(jurisdiction.getJurisdiction_id());
        typologiesCount = typologies.size();
    }

    private void initTypologyNodes(Typology t) {
        List<TypologyNode> typologyNodes = TypologyNode.selectTypologyNodes(t);
        this.typologyNodes.put(t, typologyNodes);
        totalTypologyNodesCount += typologyNodes.size();
    }

    private void initServices(Typology t) {
        List<Service> services = Service.getSelectableServices(t);
        this.services.put(t, services);
        totalServicesCount += services.size();
    }

    /**
     * Order matters, because each step reads the last position added by the step before it.
     */
    private void initPositionsForTypologyTitles() {
        calculateFirstTypologyTitlePositionsForTypologyNodesSection();
        calculateTypologyTitlesPositionsForTypologyNodesSection();
        calculateFirstTypologyTitlePositionsForServicesSection();
        calculateTypologyTitlesPositionsForServicesSection();
    }

    private void calculateFirstTypologyTitlePositionsForTypologyNodesSection() {
        positionsForTypologyTitles.add(1);
    }

    /**
     * Placed after the last node heading, its nodes and the services title: with the last node
     * heading at 5 and 2 nodes, 5 + 1 + 2 + 1 = 9. Needs at least one typology, since it reads the
     * last one.
     */
    private void calculateFirstTypologyTitlePositionsForServicesSection() {
        int positionOfThePreviousTypologyTitle =
                positionsForTypologyTitles.get(
                        positionsForTypologyTitles.size() - 1);
        int countOfNodesInPreviousTypology = typologyNodes.get(typologies.get(typologies.size() - 1)).size();
        positionsForTypologyTitles.add(
                positionOfThePreviousTypologyTitle + 1 + countOfNodesInPreviousTypology + 1);
    }

    /**
     * Each following heading sits past the previous heading and that typology's services, for
     * example 9 + 1 + 4 = 14.
     */
    private void calculateTypologyTitlesPositionsForServicesSection() {
        for (int i = 0; i < typologies.size() - 1; i++) {
            int positionOfThePreviousTypologyTitle =
                    positionsForTypologyTitles.get(
                            positionsForTypologyTitles.size() - 1);
            int countOfServicesInPreviousTypology = services.get(typologies.get(i)).size();
            positionsForTypologyTitles.add(positionOfThePreviousTypologyTitle + 1 + countOfServicesInPreviousTypology);
        }
    }

    /**
     * Heading i + 1 follows heading i and its nodes, for example 1 + 1 + 3 = 5. Reading index i
     * works because the node-section entries are the first ones in the list.
     */
    private void calculateTypologyTitlesPositionsForTypologyNodesSection() {
        for (int i = 0; i < typologies.size() - 1; i++) {
            int positionOfThePreviousTypologyTitle =
                    positionsForTypologyTitles.get(
                            i);
            int countOfNodesInPreviousTypology = typologyNodes.get(typologies.get(i)).size();
            positionsForTypologyTitles.add(
                    positionOfThePreviousTypologyTitle + 1 + countOfNodesInPreviousTypology);
        }
    }
}
