// Stand-in for Tencent file ASR's com.tencent.cloud.qcloudasrsdk.models.QCloudFileRecognitionParams: only the audio is
// kept; the cloud's options (source type, number and filter modes, hot words) have no local counterpart.
package com.tencent.cloud.qcloudasrsdk.models;

import com.tencent.cloud.qcloudasrsdk.common.QCloudSourceType;

public class QCloudFileRecognitionParams {
    private byte[] data;

    public static QCloudFileRecognitionParams defaultRequestParams() {
        return new QCloudFileRecognitionParams();
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setSourceType(QCloudSourceType sourceType) {
    }

    public void setConvertNumMode(int convertNumMode) {
    }

    public void setFilterModal(int filterModal) {
    }

    public void setFilterPunc(int filterPunc) {
    }

    public void setHotwordId(String hotwordId) {
    }
}
