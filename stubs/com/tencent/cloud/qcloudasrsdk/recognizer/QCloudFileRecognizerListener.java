// Stand-in for Tencent file ASR's com.tencent.cloud.qcloudasrsdk.recognizer.QCloudFileRecognizerListener
// (status 0 waiting, 1 running, 2 success, 3 failure).
package com.tencent.cloud.qcloudasrsdk.recognizer;

public interface QCloudFileRecognizerListener {
    void recognizeResult(QCloudFileRecognizer recognizer, long requestId, String result, int status, Exception exception);
}
