/*
 * Stand-in for the VK SDK's VKPhotoArray (VK API, not rebuilt here): a list of uploaded photos.
 */
package com.vk.sdk.api.model;

import java.util.ArrayList;

public class VKPhotoArray extends ArrayList<VKApiPhoto> {
}
