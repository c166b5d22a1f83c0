/*
 * Serves as the shared base for SDK screens. It owns a permissions manager that sees both
 * permission results and activity results before the superclass does. It creates a progress dialog
 * in onCreate and dismisses it in onDestroy. It also creates a full-screen chat view on first
 * request, attached over the activity's content, which gets the first chance to handle the back
 * button.
 */
package com.lannenex.mati_kyc_sdk.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.livechatinc.inappchat.ChatWindowConfiguration;
import com.livechatinc.inappchat.ChatWindowView;
import com.livechatinc.inappchat.R;
import com.lannenex.mati_kyc_sdk.utils.PermissionsManager;
import com.lannenex.mati_kyc_sdk.utils.Util;
import com.lannenex.mati_kyc_sdk.widgets.ProgressDialog;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {

    /**
     * Each activity gets its own manager, so permission requests are not shared across screens.
     */
    private final PermissionsManager mPermissionsManager = PermissionsManager.createNew();

    private ProgressDialog mProgressDialog;
    private ChatWindowView mChatWindowView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate, so showProgressDialog or dismissProgressDialog called before onCreate
        // would throw NullPointerException.
        mProgressDialog = new ProgressDialog(this);
    }

    public void ensurePermissions(String[] pPermissions, boolean pOpenSettingsScreenIfNeeded,
                                  PermissionsManager.OnPermissionsResultListener
                                          pOnPermissionsResultListener) {
        mPermissionsManager.ensurePermissions(this, pPermissions, pOpenSettingsScreenIfNeeded,
                pOnPermissionsResultListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The superclass sees the result only when the permissions manager does not claim the
        // request code.
        if (!mPermissionsManager.onRequestPermissionsResult(this, requestCode)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results go through the same check using only the request code; unclaimed ones
        // reach the superclass.
        if (!mPermissionsManager.onRequestPermissionsResult(this, requestCode)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void showProgressDialog() {
        mProgressDialog.show();
    }

    public void dismissProgressDialog() {
        mProgressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy avoids leaving the dialog attached to a window that is
        // being destroyed.
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The chat view consumes the back press when it handles it; otherwise normal back
        // navigation runs.
        if (!(mChatWindowView != null && mChatWindowView.onBackPressed())) {
            super.onBackPressed();
        }
    }

    public void startFullScreenChat() {
        // The chat view is created, configured and initialized once per activity; later calls only
        // show it.
        if (mChatWindowView == null) {
            ChatWindowConfiguration configuration = new ChatWindowConfiguration("YOUR_LIVECHAT_LICENSE",
                    null, null, null, null);
            mChatWindowView = createAndAttachChatWindowInstance(this);
            mChatWindowView.setUpWindow(configuration);
            mChatWindowView.initialize();
        }
        mChatWindowView.showChatWindow();
    }

    private ChatWindowView createAndAttachChatWindowInstance(@NonNull Activity activity) {
        ViewGroup contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        // Inflating with the content view as parent but attachToRoot false lets the view be added
        // below with MATCH_PARENT sizes, so it covers the whole content area.
        ChatWindowView chatWindowView = (ChatWindowView) LayoutInflater.from(activity)
                .inflate(R.layout.view_chat_window, contentView, false);
        // Top padding equal to the status bar height keeps the chat content from sitting under the
        // status bar.
        chatWindowView.setPadding(0, Util.getStatusBarHeight(this), 0, 0);
        contentView.addView(chatWindowView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        return chatWindowView;
    }
}
