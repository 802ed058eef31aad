/*
 * Stand-in for the VK SDK's captcha dialog as the older API used it (new VKCaptchaDialog(error)
 * .show()). It replaces 1.6.9's VKCaptchaDialog (build/resources.sh leaves the jar's copy off the
 * class path) and keeps show(Context, OnDismissListener), which 1.6.9's VKServiceActivity calls.
 * It shows the SDK's own vk_captcha_dialog layout: the captcha image from error.captchaImg and a
 * field for the answer, which error.answerCaptcha sends by repeating the request; cancelling
 * cancels the request.
 */
package com.vk.sdk.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.vk.sdk.R;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.httpClient.VKHttpClient;
import com.vk.sdk.api.httpClient.VKImageOperation;

public class VKCaptchaDialog {
    private final VKError mCaptchaError;

    public VKCaptchaDialog(VKError captchaError) {
        mCaptchaError = captchaError;
    }

    /** Shows the dialog on the resumed activity; with none, the request is cancelled. */
    public void show() {
        Context context = VKUIHelper.getTopActivity();
        if (context == null) {
            mCaptchaError.request.cancel();
            return;
        }
        show(context, null);
    }

    public void show(Context context, DialogInterface.OnDismissListener onDismissListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.vk_captcha_dialog, null);
        final EditText answer = (EditText) view.findViewById(R.id.captchaAnswer);
        final ImageView image = (ImageView) view.findViewById(R.id.imageView);
        final View progress = view.findViewById(R.id.progressBar);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        mCaptchaError.answerCaptcha(answer.getText().toString());
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        mCaptchaError.request.cancel();
                    }
                })
                .create();
        dialog.setOnDismissListener(onDismissListener);
        dialog.show();

        VKImageOperation load = new VKImageOperation(mCaptchaError.captchaImg);
        load.setImageOperationListener(new VKImageOperation.VKImageOperationListener() {
            @Override
            public void onComplete(VKImageOperation operation, Bitmap bitmap) {
                image.setImageBitmap(bitmap);
                image.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onError(VKImageOperation operation, VKError error) {
                // the answer field stays; the user may cancel
                progress.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.GONE);
                    }
                });
            }
        });
        VKHttpClient.enqueueOperation(load);
    }
}
