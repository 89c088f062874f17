/*
 * Holds one immutable media entry and carries it between screens as either Parcelable or
 * Serializable. The parcel form writes and reads the six fields in one fixed order: path, name,
 * duration, durationV, size, mimeType.
 */
package com.almefen.to.text.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/** One media file from the media store: path, name, duration (text and ms), size text and MIME type. */
public class MediaModel implements Serializable, Parcelable {
    private final String path;
    private final String name;
    private final String duration;
    /**
     * MediaPickerAdapter shows the duration label only when this is above 0.
     */
    private final long durationV;
    private final String size;
    private final String mimeType;

    public MediaModel(String path, String name, String duration, long durationV, String size, String mimeType) {
        this.path = path;
        this.name = name;
        this.duration = duration;
        this.durationV = durationV;
        this.size = size;
        this.mimeType = mimeType;
    }

    public static final Creator<MediaModel> CREATOR = new Creator<MediaModel>() {
        @Override
        public MediaModel createFromParcel(Parcel in) {
            // Argument order must mirror writeToParcel; readLong sits fourth because durationV is
            // written fourth, and any shift would mix up fields.
            return new MediaModel(in.readString(), in.readString(), in.readString(), in.readLong(), in.readString(), in.readString());
        }

        @Override
        public MediaModel[] newArray(int size) {
            return new MediaModel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding a field needs a matching write here and a read in CREATOR, at the same position.
        dest.writeString(path);
        dest.writeString(name);
        dest.writeString(duration);
        dest.writeLong(durationV);
        dest.writeString(size);
        dest.writeString(mimeType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getDuration() {
        return duration;
    }

    public long getDurationV() {
        return durationV;
    }

    public String getSize() {
        return size;
    }

    public String getMimeType() {
        return mimeType;
    }
}
