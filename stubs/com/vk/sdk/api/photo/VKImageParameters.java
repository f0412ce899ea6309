/*
 * Stand-in for the VK SDK's VKImageParameters (VK API, not rebuilt here): the file type of an image
 * to upload.
 */
package com.vk.sdk.api.photo;

public class VKImageParameters {

    public final String fileType;

    private VKImageParameters(String fileType) {
        this.fileType = fileType;
    }

    public static VKImageParameters pngImage() {
        return new VKImageParameters("png");
    }
}
