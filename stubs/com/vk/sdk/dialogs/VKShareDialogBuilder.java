/*
 * Stand-in for the VK SDK's VKShareDialogBuilder (VK share dialog, not rebuilt here). show() adds a
 * dialog fragment that shows the post; "Send" posts it with the request "wall.post" (parameters
 * "message" and "attachments": the uploaded photos and the link), which VKRequest answers from what
 * its caller gave it; "Cancel" or backing out cancels. Attachment images are not uploaded: there is
 * no VK server here.
 */
package com.vk.sdk.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.photo.VKUploadImage;

/**
 * Holds the post's text, uploaded photos, link and listener until show hands the builder to
 * ShareDialog, whose buttons call post or cancel. post joins the photo names and the link URL with
 * commas. A reply without response.post_id becomes a VK_API_ERROR. The link title shows only in
 * the dialog's text and is not sent with the request.
 */
public class VKShareDialogBuilder {

    public interface VKShareDialogListener {
        void onVkShareComplete(int postId);

        void onVkShareCancel();

        void onVkShareError(VKError error);
    }

    private String mText;
    private VKPhotoArray mUploadedPhotos;
    private String mLinkTitle, mLinkUrl;
    private VKShareDialogListener mListener;

    public VKShareDialogBuilder setText(String text) {
        mText = text;
        return this;
    }

    public VKShareDialogBuilder setUploadedPhotos(VKPhotoArray photos) {
        mUploadedPhotos = photos;
        return this;
    }

    /** The images are not uploaded: there is no VK server here. */
    public VKShareDialogBuilder setAttachmentImages(VKUploadImage[] images) {
        return this;
    }

    public VKShareDialogBuilder setAttachmentLink(String linkTitle, String linkUrl) {
        mLinkTitle = linkTitle;
        mLinkUrl = linkUrl;
        return this;
    }

    public VKShareDialogBuilder setShareDialogListener(VKShareDialogListener listener) {
        mListener = listener;
        return this;
    }

    public void show(FragmentManager manager, String tag) {
        ShareDialog dialog = new ShareDialog();
        dialog.mBuilder = this;
        dialog.show(manager, tag);
    }

    private void post() {
        StringBuilder attachments = new StringBuilder();
        if (mUploadedPhotos != null) {
            for (VKApiPhoto photo : mUploadedPhotos) {
                attachments.append(attachments.length() > 0 ? "," : "").append(photo);
            }
        }
        if (mLinkUrl != null) {
            attachments.append(attachments.length() > 0 ? "," : "").append(mLinkUrl);
        }
        new VKRequest("wall.post", VKParameters.from("message", mText, "attachments", attachments.toString()))
                .executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        int postId;
                        try {
                            postId = response.json.getJSONObject("response").getInt("post_id");
                        } catch (Exception e) {
                            onError(new VKError(VKError.VK_API_ERROR, e.toString()));
                            return;
                        }
                        if (mListener != null) {
                            mListener.onVkShareComplete(postId);
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        if (mListener != null) {
                            mListener.onVkShareError(error);
                        }
                    }
                });
    }

    private void cancel() {
        if (mListener != null) {
            mListener.onVkShareCancel();
        }
    }

    /** The dialog the user sees: the post's text and link, with "Send" and "Cancel". */
    public static class ShareDialog extends DialogFragment {
        VKShareDialogBuilder mBuilder;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final VKShareDialogBuilder builder = mBuilder;
            String link = builder == null || builder.mLinkUrl == null ? "" : "\n" + builder.mLinkTitle + " " + builder.mLinkUrl;
            return new AlertDialog.Builder(getActivity())
                    .setTitle("VK")
                    .setMessage((builder == null ? "" : builder.mText) + link)
                    .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (builder != null) {
                                builder.post();
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (builder != null) {
                                builder.cancel();
                            }
                        }
                    })
                    .create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (mBuilder != null) {
                mBuilder.cancel();
            }
        }
    }
}
