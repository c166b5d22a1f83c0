/*
 * Puts the SDK's login button on screen after giving the SDK its client id and the host's
 * metadata, then registers a callback with a callback manager. When the SDK's screens finish,
 * their result comes back through onActivityResult, which passes it to that manager. The callback
 * then stores a line describing the outcome in mReceived, which ExampleRun reads through
 * getReceived and prints.
 */
package com.lannenex.mati_kyc_sdk.example;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;

import com.lannenex.mati_kyc_sdk.LoginError;
import com.lannenex.mati_kyc_sdk.LoginResult;
import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.MatiCallback;
import com.lannenex.mati_kyc_sdk.MatiCallbackManager;
import com.lannenex.mati_kyc_sdk.MatiLoginButton;
import com.lannenex.mati_kyc_sdk.MatiLoginManager;
import com.lannenex.mati_kyc_sdk.Metadata;

/**
 * The README's example: a host app's activity doing the host's part. It initialises the SDK with
 * its client id, shows the login button, registers a callback and forwards its activity results.
 */
public class ExampleHostActivity extends AppCompatActivity {
    public static final String CLIENT_ID = "example-client";

    private final MatiCallbackManager mCallbackManager = MatiCallbackManager.createNew();
    /**
     * Keeps this text until a callback method runs, so a run that never gets a result prints it.
     */
    private String mReceived = "nothing yet";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A host declares this theme in its manifest; the example sets it here.
        setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        // Comes after setTheme so that the views setContentView creates below see an AppCompat
        // theme; AppCompatActivity refuses other themes.
        super.onCreate(savedInstanceState);

        Mati.init(this, CLIENT_ID);
        Mati.getInstance().setMetadata(new Metadata.Builder().with("userId", "host-user-1").build());

        LinearLayout layout = new LinearLayout(this);
        MatiLoginButton loginButton = new MatiLoginButton(this);
        // A fixed id, so ExampleRun can find the button with findViewById.
        loginButton.setId(android.R.id.button1);
        layout.addView(loginButton);
        setContentView(layout);

        MatiLoginManager.getInstance().registerCallback(mCallbackManager, new MatiCallback() {
            @Override
            public void onSuccess(LoginResult pResult) {
                mReceived = "onSuccess: identity " + pResult.getIdentityId();
            }

            @Override
            public void onCancel() {
                mReceived = "onCancel";
            }

            @Override
            public void onError(LoginError pError) {
                mReceived = "onError: " + pError.getMessage();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This is the only path by which a result reaches mCallbackManager here; ExampleRun's
        // receiveResult lands in this method.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * What the callback last received.
     */
    public String getReceived() {
        return mReceived;
    }
}
