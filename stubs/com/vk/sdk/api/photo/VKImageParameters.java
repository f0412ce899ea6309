/*
 * Stand-in for the VK SDK's VKImageParameters (VK API, not rebuilt here): the file type of an image
 * to upload (the stand-in uploads nothing, so it keeps none).
 */
package com.vk.sdk.api.photo;

public class VKImageParameters {

    private VKImageParameters() {
    }

    public static VKImageParameters pngImage() {
        return new VKImageParameters();
    }
}
