/*
 * Groups an ordered array of MissionModel entries with a repeat count, forming one link of a
 * PlayList.
 */
package com.cyrevel.apollo.business.communication.vo.playlist;

public class MissionChain {

    /**
     * Zero until set; the array stays null until set.
     */
    private int repeatCount = 0;
    private MissionModel[] missionModels;

    public MissionModel[] getMissionModels() {
        return missionModels;
    }

    public void setMissionModels(MissionModel[] missionModels) {
        this.missionModels = missionModels;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }
}
