/*
 * Base screen for a start step: it loads a shared layout, lets a subclass fill the content area,
 * and on a tap of the start area asks for camera permission and passes the outcome to the
 * subclass. The result intent is tagged with the subclass's type in onCreate and returned as
 * cancelled on back press.
 */
package com.lannenex.mati_kyc_sdk.kyc.start;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannenex.mati_kyc_sdk.MatiLoginManager;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.BaseToolbarActivity;
import com.lannenex.mati_kyc_sdk.utils.PermissionsManager;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;

public abstract class BaseStartActivity extends BaseToolbarActivity
{
    protected Intent mData = new Intent( );

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_base_start );

        // getType runs inside super.onCreate, so it must not need state a subclass sets later;
        // tagging here means even an immediate back press reports the type.
        mData.putExtra( MatiLoginManager.EXTRA_KEY_CHECK, getType( ) );

        initToolbar( findViewById( R.id.toolbar ) );

        ViewGroup contentContainer = findViewById( R.id.content );
        View contentView = onCreateContentView( LayoutInflater.from( this ), contentContainer, savedInstanceState );

        // A subclass may return null to leave the container empty.
        if ( contentView != null )
        {
            contentContainer.addView( contentView );
        }

        findViewById( R.id.layout_start ).setOnClickListener( new SingleClickListener( )
        {
            @Override
            public void onSingleClick( View pView )
            {
                ensurePermissions( new String[]{ Manifest.permission.CAMERA }, false, new PermissionsManager.OnPermissionsResultListener( )
                {
                    @Override
                    public void onPermissionsResult( PermissionsManager.Result pResult )
                    {
                        // True only when the camera permission was granted.
                        onNextAction( pResult.isAllPermissionsAccepted( ) );
                    }
                } );
            }
        } );
    }

    protected abstract View onCreateContentView( LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState );

    protected abstract void onNextAction( boolean isAllPermissionsAccepted );

    protected abstract int getType( );

    @Override
    public void onBackPressed( )
    {
        // Set before super finishes the activity, or the result would be lost.
        setResult( RESULT_CANCELED, mData );

        super.onBackPressed( );
    }

}
