// Stand-in for Pangle's com.bytedance.sdk.openadsdk.AdSlot (ad SDK not served).
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    private String codeId;
    private float expressViewWidth;
    float expressViewHeight;
    private boolean supportDeepLink;
    private int orientation;
    private int adCount = 1;

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) {
            slot.codeId = codeId;
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            slot.expressViewWidth = width;
            slot.expressViewHeight = height;
            return this;
        }

        public Builder setSupportDeepLink(boolean support) {
            slot.supportDeepLink = support;
            return this;
        }

        public Builder setOrientation(int orientation) {
            slot.orientation = orientation;
            return this;
        }

        public Builder setAdCount(int count) {
            slot.adCount = count;
            return this;
        }

        public AdSlot build() {
            return slot;
        }
    }
}
