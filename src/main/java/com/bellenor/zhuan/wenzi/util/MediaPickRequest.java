package com.bellenor.zhuan.wenzi.util;

/**
 * What the media picker should show: the kind of media (flag 0 image, 1 audio, 2 video), how many
 * items may be chosen, and a caller-defined type handed back unchanged in the result.
 */
public class MediaPickRequest {
    public static final int FLAG_IMAGE = 0;
    public static final int FLAG_AUDIO = 1;
    public static final int FLAG_VIDEO = 2;

    private int mediaFlag = FLAG_IMAGE;
    /**
     * Final and set to 1, so every request allows exactly one choice. MediaPickerActivity also
     * turns values below 1 into 1.
     */
    private final int maxCount = 1;
    private int type;

    /**
     * The pick methods overwrite each other, so the last call wins. Each returns this for
     * chaining.
     */
    public MediaPickRequest pickImage() {
        mediaFlag = FLAG_IMAGE;
        return this;
    }

    public MediaPickRequest pickVideo() {
        mediaFlag = FLAG_VIDEO;
        return this;
    }

    public MediaPickRequest pickAudio() {
        mediaFlag = FLAG_AUDIO;
        return this;
    }

    public MediaPickRequest setType(int type) {
        this.type = type;
        return this;
    }

    public int getType() {
        return type;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public int getMediaFlag() {
        return mediaFlag;
    }
}
