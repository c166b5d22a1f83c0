/*
 * Hosts a stack of fragments in one container: replaceFragment shows a fragment with the forward
 * animations and pushes it, and removeTopFragment pops it and shows the one below with the reverse
 * animations. The container id and four animations default to a root layout and horizontal slides;
 * a subclass replaces all five at once by annotating its class with FragmentLayoutId, read once in
 * onCreate.
 */
package com.lannenex.mati_kyc_sdk.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.lannenex.mati_kyc_sdk.R;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Stack;

@SuppressLint("Registered")
public class BaseFragmentActivity<T extends Fragment> extends BaseActivity {

    /**
     * Kept at runtime so onCreate can read it by reflection; no element has a default, so an
     * annotated subclass must supply all five values.
     */
    @Target(ElementType.TYPE) @Retention(RetentionPolicy.RUNTIME)
    public @interface FragmentLayoutId {
        int layoutId();
        int enterAnimation();
        int exitAnimation();
        int reverseEnterAnimation();
        int reverseExitAnimation();
    }

    /**
     * Records the fragments shown through this class; transactions are never added to the fragment
     * manager's back stack, so this stack is the only history.
     */
    private Stack<T> mFragmentsStack = new Stack<>();

    private int mFragmentLayoutId = 0;
    private int mEnterAnimation = 0;
    private int mExitAnimation = 0;
    private int mReverseEnterAnimation = 0;
    private int mReverseExitAnimation = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set default
        mFragmentLayoutId = R.id.layout_root;
        mEnterAnimation = R.anim.slide_in_from_right;
        mExitAnimation = R.anim.slide_out_to_left;
        mReverseEnterAnimation = R.anim.slide_in_from_left;
        mReverseExitAnimation = R.anim.slide_out_to_right;

        if (this.getClass().isAnnotationPresent(FragmentLayoutId.class)) {
            FragmentLayoutId info = this.getClass().getAnnotation(FragmentLayoutId.class);

            mFragmentLayoutId = info.layoutId();
            mEnterAnimation = info.enterAnimation();
            mExitAnimation = info.exitAnimation();
            mReverseEnterAnimation = info.reverseEnterAnimation();
            mReverseExitAnimation = info.reverseExitAnimation();
        }
    }

    protected void replaceFragment(T pFragment) {
        checkLayoutId();

        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(mEnterAnimation, mExitAnimation)
                .replace(mFragmentLayoutId, pFragment).commit();

        mFragmentsStack.push(pFragment);
    }

    protected boolean removeTopFragment() {
        checkLayoutId();

        // With zero or one fragment nothing changes and false is returned, so the last fragment is
        // never removed here.
        if (mFragmentsStack.size() <= 1) {
            return false;
        }

        mFragmentsStack.pop(); // remove top fragment

        // The fragment below is put back as the same instance that was shown before, not
        // recreated.
        T targetFragment = mFragmentsStack.peek();

        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(mReverseEnterAnimation, mReverseExitAnimation)
                .replace(mFragmentLayoutId, targetFragment).commit();

        return true;
    }

    private void checkLayoutId() {
        if (mFragmentLayoutId == 0) {
            throw new RuntimeException("Fragment layout must be non zero, did you set it with @FragmentLayoutId annottation?");
        }
    }
}
