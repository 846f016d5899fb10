/*
 * Holds one playlist as a three-level structure. The PlayList keeps a list of MissionChain
 * objects, each chain holds an array of MissionModel entries, and each entry describes a single
 * mission. Alongside the list it stores an id, a description, a URI prefix, a cover image, an
 * interval value and a recycling flag, all through plain getters and setters. It also inherits
 * whatever BaseRichReturn provides.
 */
package com.cyrevel.apollo.business.communication.vo.playlist;

import com.cyrevel.apollo.business.communication.vo.BaseRichReturn;

import java.util.List;

public class PlayList extends BaseRichReturn {
    private int id;
    private String description;
    private String uriPrefix;
    private String coverImg;
    /**
     * Stored as given; no unit or range is checked here.
     */
    private int interval;
    /**
     * False unless set.
     */
    private boolean recycling;
    /**
     * Null until set, so callers must check it before iterating.
     */
    private List<MissionChain> missionChainList;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUriPrefix() {
        return uriPrefix;
    }

    public void setUriPrefix(String uriPrefix) {
        this.uriPrefix = uriPrefix;
    }

    public String getCoverImg() {
        return coverImg;
    }

    public void setCoverImg(String coverImg) {
        this.coverImg = coverImg;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public boolean isRecycling() {
        return recycling;
    }

    public void setRecycling(boolean recycling) {
        this.recycling = recycling;
    }

    public List<MissionChain> getMissionChainList() {
        return missionChainList;
    }

    public void setMissionChainList(List<MissionChain> missionChainList) {
        this.missionChainList = missionChainList;
    }

}
