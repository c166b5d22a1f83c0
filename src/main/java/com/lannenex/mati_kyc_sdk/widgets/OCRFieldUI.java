/*
 * A row view for one OCR result: a label and an editable value taken from an OCRField, plus an
 * optional image. It keeps the field so that getFieldId can pair the text the user has edited with
 * the field's ID.
 */
package com.lannenex.mati_kyc_sdk.widgets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.models.OCRField;

public class OCRFieldUI extends LinearLayout {

    private OCRField mOCRField;

    private EditText mValue;
    private ImageView mImage;

    public OCRFieldUI(Context context, @NonNull OCRField pOCRField) {
        super(context);

        mOCRField = pOCRField;
        LayoutInflater.from(context).inflate(R.layout.widget_ocr_field_ui, this, true);

        TextView label = findViewById(R.id.label);
        label.setText(mOCRField.getLabel());

        mValue = findViewById(R.id.value);
        mValue.setText(mOCRField.getStringValue());
        mValue.setSelection(mValue.getText().length()); // Set cursor at the end

        mImage = findViewById(R.id.image);
        // The image stays hidden until setImageRes supplies a drawable and makes it visible.
        mImage.setVisibility(GONE);
    }

    public void setImageRes(int pImageRes) {
        mImage.setImageResource(pImageRes);
        mImage.setVisibility(VISIBLE);
    }

    public String getFieldId() {
        return mOCRField.getId();
    }

    public String getCurrentValue() {
        // Reads the EditText, so the result includes the user's edits rather than the OCRField's
        // original value.
        return mValue.getText().toString();
    }

}
