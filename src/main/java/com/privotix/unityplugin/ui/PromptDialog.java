/*
 * A one-button message dialog whose type picks the top band colour, the icon and the button
 * background from three parallel tables. The setters only store values. onCreate, which runs on
 * the first show, reads them and builds the view, so they must be set before the dialog is first
 * shown. The button calls the listener if one is set; otherwise it dismisses the dialog.
 */
package com.privotix.unityplugin.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.privotix.unityplugin.R;

/**
 * A message dialog with one button. Its type (info, help, wrong, success, warning) sets the colour
 * of the top band and of the button, and the icon.
 */
public class PromptDialog extends Dialog {

    public static final int DIALOG_TYPE_INFO = 0;
    public static final int DIALOG_TYPE_HELP = 1;
    public static final int DIALOG_TYPE_WRONG = 2;
    public static final int DIALOG_TYPE_SUCCESS = 3;
    public static final int DIALOG_TYPE_WARNING = 4;

    /**
     * The three tables are indexed by the dialog type, so their order must match the constants 0
     * to 4; a type outside that range throws in onCreate.
     */
    private static final int[] TYPE_COLORS = { R.color.color_type_info, R.color.color_type_help,
            R.color.color_type_wrong, R.color.color_type_success, R.color.color_type_warning };
    private static final int[] TYPE_ICONS = { R.mipmap.ic_info, R.mipmap.ic_help,
            R.mipmap.ic_wrong, R.mipmap.ic_success, R.mipmap.icon_warning };
    private static final int[] TYPE_BUTTONS = { R.drawable.sel_btn_info, R.drawable.sel_btn_help,
            R.drawable.sel_btn_wrong, R.drawable.sel_btn_success, R.drawable.sel_btn_warning };

    public interface OnPositiveListener {
        void onClick(PromptDialog dialog);
    }

    private int mDialogType = DIALOG_TYPE_INFO;
    private boolean mAnimationEnable = false;
    /**
     * Zero means no text was set, and the layout's own text is kept.
     */
    private int mContentTextId = 0;
    private int mPositiveTextId = 0;
    private OnPositiveListener mPositiveListener = null;
    private View mView = null;

    public PromptDialog(Context context) {
        super(context, R.style.color_dialog);
    }

    public PromptDialog setDialogType(int type) {
        mDialogType = type;
        return this;
    }

    public PromptDialog setAnimationEnable(boolean enable) {
        mAnimationEnable = enable;
        return this;
    }

    public PromptDialog setContentText(int textId) {
        mContentTextId = textId;
        return this;
    }

    /**
     * The listener and the button text are set together; a text id of 0 keeps the layout's label.
     */
    public PromptDialog setPositiveListener(int textId, OnPositiveListener listener) {
        mPositiveTextId = textId;
        mPositiveListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mView = getLayoutInflater().inflate(R.layout.layout_promptdialog, null);
        setContentView(mView);
        // The back key and touches outside the dialog do not close it.
        setCancelable(false);

        findViewById(R.id.llTop).setBackgroundResource(TYPE_COLORS[mDialogType]);
        ((ImageView) findViewById(R.id.logoIv)).setImageResource(TYPE_ICONS[mDialogType]);
        if (mContentTextId != 0) {
            ((TextView) findViewById(R.id.tvContent)).setText(mContentTextId);
        }
        Button positive = (Button) findViewById(R.id.btnPositive);
        positive.setBackgroundResource(TYPE_BUTTONS[mDialogType]);
        if (mPositiveTextId != 0) {
            positive.setText(mPositiveTextId);
        }
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPositiveListener != null) {
                    // With a listener set, the dialog stays open unless the listener dismisses it.
                    mPositiveListener.onClick(PromptDialog.this);
                } else {
                    dismiss();
                }
            }
        });
    }

    @Override
    public void show() {
        // super.show runs onCreate on the first show, so mView is already set when the animation
        // starts.
        super.show();
        if (mAnimationEnable) {
            mView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
        }
    }
}
