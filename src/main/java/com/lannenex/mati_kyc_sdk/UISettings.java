/*
 * Holds Android resource IDs for a drawable icon, a button color and six strings shown on a start
 * screen, configured through the nested Builder. Builder fields start at this module's own
 * resources, setters overwrite them one at a time, and build() or createDefault() copies them into
 * a new UISettings that exposes them only through getters. The stored values are resource IDs, not
 * loaded text, colors or images.
 */
package com.lannenex.mati_kyc_sdk;

import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

public class UISettings {
    @DrawableRes
    private int icon;
    @ColorRes
    private int buttonColor;

    //Strings
    @StringRes
    private int mainTitle;
    @StringRes
    private int mainDescription;
    @StringRes
    private int mainStepsTitle;
    @StringRes
    private int mainStep1Text;
    @StringRes
    private int mainStep2Text;
    @StringRes
    private int mainButtonTitle;

    /**
     * Copies each int, so later setter calls on the same Builder do not change a UISettings
     * already built from it.
     */
    private UISettings(Builder pBuilder) {
        this.icon = pBuilder.icon;
        this.buttonColor = pBuilder.buttonColor;

        this.mainTitle = pBuilder.mainTitle;
        this.mainDescription = pBuilder.mainDescription;
        this.mainStepsTitle = pBuilder.mainStepsTitle;
        this.mainStep1Text = pBuilder.mainStep1Text;
        this.mainStep2Text = pBuilder.mainStep2Text;
        this.mainButtonTitle = pBuilder.mainButtonTitle;
    }

    /**
     * Same result as new Builder().build(): every field keeps the Builder's initial resource.
     */
    public static UISettings createDefault() {
        return new UISettings(new Builder());
    }

    public int getIcon() {
        return icon;
    }

    public int getButtonColor() {
        return buttonColor;
    }

    public int getMainTitle() {
        return mainTitle;
    }

    public int getMainDescription() {
        return mainDescription;
    }

    public int getMainStepsTitle() {
        return mainStepsTitle;
    }

    public int getMainStep1Text() {
        return mainStep1Text;
    }

    public int getMainStep2Text() {
        return mainStep2Text;
    }

    public int getMainButtonTitle() {
        return mainButtonTitle;
    }

    public static class Builder {
        /**
         * Defaults point at this module's R class; the resource-type annotations here and on the
         * setters are only checked by lint, so a mismatched ID still compiles.
         */
        @DrawableRes
        private int icon = R.drawable.logo_mati;
        @ColorRes
        private int buttonColor = R.color.matiColorAccent;

        //Strings
        @StringRes
        private int mainTitle = R.string.title_start;
        @StringRes
        private int mainDescription = R.string.desc_start;
        @StringRes
        private int mainStepsTitle = R.string.steps_title;
        @StringRes
        private int mainStep1Text = R.string.step_1;
        @StringRes
        private int mainStep2Text = R.string.step_2;
        @StringRes
        private int mainButtonTitle = R.string.action_start;

        /**
         * Each setter does no validation, returns the same Builder for chaining, and on repeated
         * calls the last value wins.
         */
        public Builder setIcon(@DrawableRes int pIcon) {
            this.icon = pIcon;
            return this;
        }

        public Builder setButtonColor(@ColorRes int pButtonColor) {
            this.buttonColor = pButtonColor;
            return this;
        }

        public Builder setMainTitle(@StringRes int pMainTitle) {
            this.mainTitle = pMainTitle;
            return this;
        }

        public Builder setMainDescription(@StringRes int pMainDescription) {
            this.mainDescription = pMainDescription;
            return this;
        }

        public Builder setMainStepsTitle(@StringRes int pMainStepsTitle) {
            this.mainStepsTitle = pMainStepsTitle;
            return this;
        }

        public Builder setMainStep1Text(@StringRes int pMainStep1Text) {
            this.mainStep1Text = pMainStep1Text;
            return this;
        }

        public Builder setMainStep2Text(@StringRes int pMainStep2Text) {
            this.mainStep2Text = pMainStep2Text;
            return this;
        }

        public Builder setMainButtonTitle(@StringRes int pMainButtonTitle) {
            this.mainButtonTitle = pMainButtonTitle;
            return this;
        }

        /**
         * Can be called more than once; each call returns a separate snapshot of the Builder's
         * current values.
         */
        public UISettings build() {
            return new UISettings(this);
        }
    }
}
