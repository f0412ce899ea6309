/*
 * Stand-in for the VK SDK's VKApiPhoto (VK API, not rebuilt here): an uploaded photo named by its
 * attachment string, e.g. "photo-47200925_314622346".
 */
package com.vk.sdk.api.model;

public class VKApiPhoto {

    private final String attachment;

    public VKApiPhoto(String attachment) {
        this.attachment = attachment;
    }

    @Override
    public String toString() {
        return attachment;
    }
}
