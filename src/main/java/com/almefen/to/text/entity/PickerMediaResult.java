/*
 * Holds the outcome of a media pick: the request code given at construction and the selected
 * items; isPicker turns true only after addData has run.
 */
package com.almefen.to.text.entity;

import java.util.ArrayList;

public class PickerMediaResult {
    private final int requestCode;
    private final ArrayList<MediaModel> resultData = new ArrayList<>();
    private boolean isPicker = false;

    public PickerMediaResult(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public ArrayList<MediaModel> getResultData() {
        return resultData;
    }

    public void addData(ArrayList<MediaModel> resultData) {
        this.isPicker = true;
        this.resultData.clear();
        this.resultData.addAll(resultData);
    }

    public boolean isPicker() {
        return isPicker;
    }
}
