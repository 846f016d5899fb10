/*
 * Describes one mission of a playlist. An Integer type code picks the kind of mission, and the
 * other fields hold the MP4, MP3 and motion file names and URIs, emotion settings, a goal name, an
 * id and a display name that a mission of that kind may use. Every field is exposed through a
 * plain getter and setter, and toString prints all twelve for logging.
 */
package com.cyrevel.apollo.business.communication.vo.playlist;

public class MissionModel {

    /*
      * 0 :音频
      * 1:视频
      * 2:舞蹈；
      * 3:导航；
      * 4:情绪；
      * */
    public static final int TYPE_NONE = -1;
    /**
     * The type field is meant to hold one of these codes, and the -1 constant stands for no type.
     */
    public static final int TYPE_PLAY_MP3_MISSION = 0;
    public static final int TYPE_PLAY_MV_MISSION = 1;
    public static final int TYPE_DANCE_MISSION = 2;
    public static final int TYPE_NAV_MISSION = 3;
    public static final int TYPE_EMOTION_MISSION = 4;

    /**
     * Boxed, so it is null until set; check for null before comparing it with the int codes,
     * because unboxing null throws NullPointerException.
     */
    private Integer type;
    private Long id;
    private String mp4FileUri;
    private String mp4FileName;
    private String mp3FileUri;
    private String mp3FileName;
    private String motionFileName;
    private String motionFileUri;
    private String name;

    /**
     * When never set, emotionType is 0 and emotionId is -1.
     */
    private int emotionType = 0;
    private int emotionId = -1;
    private String goalName;

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMp4FileUri() {
        return mp4FileUri;
    }

    public void setMp4FileUri(String mp4FileUri) {
        this.mp4FileUri = mp4FileUri;
    }

    public String getMp4FileName() {
        return mp4FileName;
    }

    public void setMp4FileName(String mp4FileName) {
        this.mp4FileName = mp4FileName;
    }

    public String getMp3FileUri() {
        return mp3FileUri;
    }

    public void setMp3FileUri(String mp3FileUri) {
        this.mp3FileUri = mp3FileUri;
    }

    public String getMp3FileName() {
        return mp3FileName;
    }

    public void setMp3FileName(String mp3FileName) {
        this.mp3FileName = mp3FileName;
    }

    public int getEmotionType() {
        return emotionType;
    }

    public void setEmotionType(int emotionType) {
        this.emotionType = emotionType;
    }

    public int getEmotionId() {
        return emotionId;
    }

    public void setEmotionId(int emotionId) {
        this.emotionId = emotionId;
    }

    public String getGoalName() {
        return goalName;
    }

    public void setGoalName(String goalName) {
        this.goalName = goalName;
    }

    public String getMotionFileName() {
        return motionFileName;
    }

    public void setMotionFileName(String motionFileName) {
        this.motionFileName = motionFileName;
    }

    public String getMotionFileUri() {
        return motionFileUri;
    }

    public void setMotionFileUri(String motionFileUri) {
        this.motionFileUri = motionFileUri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Strings are wrapped in quotes and numbers are not, so unset strings print as 'null' and
        // unset boxed numbers as null. For example, a fresh object begins MissionModel{type=null,
        // id=null, mp4FileUri='null' and shows emotionType=0, emotionId=-1.
        return "MissionModel{" +
                "type=" + type +
                ", id=" + id +
                ", mp4FileUri='" + mp4FileUri + '\'' +
                ", mp4FileName='" + mp4FileName + '\'' +
                ", mp3FileUri='" + mp3FileUri + '\'' +
                ", mp3FileName='" + mp3FileName + '\'' +
                ", motionFileName='" + motionFileName + '\'' +
                ", motionFileUri='" + motionFileUri + '\'' +
                ", name='" + name + '\'' +
                ", emotionType=" + emotionType +
                ", emotionId=" + emotionId +
                ", goalName='" + goalName + '\'' +
                '}';
    }
}
