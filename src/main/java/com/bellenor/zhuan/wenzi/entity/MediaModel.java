/*
 * Holds one media file's path, display texts, numeric duration and kind. It travels between
 * screens as Parcelable in the picker result list and as Serializable in the speech-to-text extra.
 * Equality and hashing use only the path. The Parcel constructor and writeToParcel must read and
 * write the fields in the same order.
 */
package com.bellenor.zhuan.wenzi.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Objects;

/**
 * One media file on the device. Two models are equal when their paths are equal, so selections
 * survive reloading the list.
 */
public class MediaModel implements Parcelable, Serializable {
    /**
     * A fixed value, so serialized models stay readable as long as the field set is unchanged.
     */
    private static final long serialVersionUID = 1L;

    private String path;
    private String name;
    /** Display text, e.g. "00:03". */
    private String duration;
    /** Duration in milliseconds, 0 when unknown. */
    private long durationV;
    /** Display text, e.g. "2024-01-02 10:00". */
    private String time;
    /** Display text, e.g. "1.2MB". */
    private String size;
    /** 0 image, 1 audio, 2 video */
    private int flag;

    public MediaModel() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; any added field must go into both methods
     * at the same position.
     */
    protected MediaModel(Parcel in) {
        path = in.readString();
        name = in.readString();
        duration = in.readString();
        durationV = in.readLong();
        time = in.readString();
        size = in.readString();
        flag = in.readInt();
    }

    /**
     * Parcelable requires this to rebuild models, for example when the picker result list is read
     * back with getParcelableArrayListExtra.
     */
    public static final Creator<MediaModel> CREATOR = new Creator<MediaModel>() {
        @Override
        public MediaModel createFromParcel(Parcel in) {
            return new MediaModel(in);
        }

        @Override
        public MediaModel[] newArray(int size) {
            return new MediaModel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeString(duration);
        dest.writeLong(durationV);
        dest.writeString(time);
        dest.writeString(size);
        dest.writeInt(flag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public long getDurationV() {
        return durationV;
    }

    public void setDurationV(long durationV) {
        this.durationV = durationV;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    /**
     * Only path is compared, so two models with the same path but different names or sizes are
     * equal, and two null paths are equal too.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MediaModel)) {
            return false;
        }
        return Objects.equals(path, ((MediaModel) o).path);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null path hashes to 0.
        return Objects.hashCode(path);
    }

    @Override
    public String toString() {
        // Leaves out name, duration text, time and size.
        return "MediaModel{path='" + path + "', flag=" + flag + ", durationV=" + durationV + "}";
    }
}
