// Stand-in for Tencent file ASR's com.tencent.cloud.qcloudasrsdk.common.QCloudSourceType (audio handed over as bytes).
package com.tencent.cloud.qcloudasrsdk.common;

public enum QCloudSourceType {
    QCloudSourceTypeData
}
