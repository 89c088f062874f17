/*
 * Describes a media-picking request that is built by chaining calls. picture(), video() or audio()
 * sets the type, min() and max() bound the selection count, requestCode() tags the request, and
 * pickerData() preloads items that are already chosen. It is Parcelable so it can travel as an
 * Intent extra, but the parcel carries only type, min and max, so a rebuilt copy has the default
 * request code and an empty selection list.
 */
package com.almefen.to.text.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 基本参数设定
 */
public class PickerMediaParameter implements Parcelable {
    /**
     * parseResult compares the returned result code against this value, which is 1000, not the -1
     * of Android's own Activity.RESULT_OK.
     */
    public static final int RESULT_OK = 1000;
    public static final int TYPE_PICTURE = 1;//图片
    public static final int TYPE_VIDEO = 2;//视频
    public static final int TYPE_AUDIO = 3;//音频
    public static final int DEFAULT_REQUEST_CODE = 1001;
    public static final String PICKER_MEDIA = "PickerMediaOptions";
    public static final String PICKER_MEDIA_DATA = "PickerMedia";
    public static final Creator<PickerMediaParameter> CREATOR = new Creator<PickerMediaParameter>() {
        @Override
        public PickerMediaParameter createFromParcel(Parcel in) {
            return new PickerMediaParameter(in);
        }

        @Override
        public PickerMediaParameter[] newArray(int size) {
            return new PickerMediaParameter[size];
        }
    };
    private int type = TYPE_PICTURE;
    private int min = 1;
    private int max = 1;
    private int requestCode = DEFAULT_REQUEST_CODE;
    private final ArrayList<MediaModel> pickerData = new ArrayList<>();

    public PickerMediaParameter() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other would move values into the wrong fields.
     */
    protected PickerMediaParameter(Parcel in) {
        type = in.readInt();
        min = in.readInt();
        max = in.readInt();
    }

    //选择图片
    public PickerMediaParameter picture() {
        this.type = TYPE_PICTURE;
        return this;
    }

    //选择视频
    public PickerMediaParameter video() {
        this.type = TYPE_VIDEO;
        return this;
    }

    //选择音频
    public PickerMediaParameter audio() {
        this.type = TYPE_AUDIO;
        return this;
    }

    //最小选择数量
    public PickerMediaParameter min(int min) {
        this.min = min;
        return this;
    }

    //最大选择数量
    public PickerMediaParameter max(int max) {
        this.max = max;
        return this;
    }

    //requestCode标识
    public PickerMediaParameter requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    //已选择媒体
    public PickerMediaParameter pickerData(List<MediaModel> mediaList) {
        // Clearing first makes repeated calls replace the selection instead of appending; the
        // final list keeps its identity while the caller's items are copied into it.
        this.pickerData.clear();
        this.pickerData.addAll(mediaList);
        return this;
    }

    public int getType() {
        return type;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getRequestCode() {
        return requestCode;
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter this parameter.
     */
    public ArrayList<MediaModel> getPickerData() {
        return pickerData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(min);
        dest.writeInt(max);
    }
}
