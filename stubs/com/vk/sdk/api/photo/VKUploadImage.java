/*
 * Stand-in for the VK SDK's VKUploadImage (VK API, not rebuilt here): an image to attach to a post.
 * The share dialog stand-in does not upload images, so nothing of it is kept.
 */
package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

public class VKUploadImage {

    public VKUploadImage(Bitmap image, VKImageParameters parameters) {
    }
}
