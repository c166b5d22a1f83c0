/*
 * Shows each required OCR field of a scanned document for the user to check or edit, then sends
 * the values back to the server. The document comes in as a serializable intent extra. Fields get
 * a hint image chosen from their id and whether the document is the DE variant. If no field is
 * required, the screen finishes at once with RESULT_OK. Otherwise the verify button sends every
 * shown field's id and current value. A successful response finishes with RESULT_OK.
 */
package com.lannenex.mati_kyc_sdk.kyc.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.base.BaseActivity;
import com.lannenex.mati_kyc_sdk.models.IdentityDocument;
import com.lannenex.mati_kyc_sdk.models.OCRField;
import com.lannenex.mati_kyc_sdk.server.RequestManager;
import com.lannenex.mati_kyc_sdk.server.request.UpdateDocumentFieldsRequest;
import com.lannenex.mati_kyc_sdk.server.response.DefaultResponse;
import com.lannenex.mati_kyc_sdk.utils.Util;
import com.lannenex.mati_kyc_sdk.widgets.OCRFieldUI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifyDataActivity extends BaseActivity {
    public static final String EXTRA_KEY_DOCUMENT = "EXTRA_KEY_DOCUMENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_data);
        final IdentityDocument document = (IdentityDocument) getIntent().getSerializableExtra(EXTRA_KEY_DOCUMENT);

        final ViewGroup fieldsLayout = findViewById(R.id.layout_ocr_fields);
        // Tracks whether any field was shown, which decides whether the screen is needed at all.
        boolean hasRequiredField = false;

        boolean isDE = document.isDE();
        boolean focusRequested = false;
        // Non-required fields are skipped entirely, so they are neither shown nor sent.
        for (OCRField ocrField : document.getFields()) {
            if (!ocrField.isRequired()) {
                continue;
            }

            hasRequiredField = true;

            OCRFieldUI field = new OCRFieldUI(this, ocrField);
            // Ids are matched case-insensitively; for example, id "cde" on a DE document gets
            // image_d_clave, and on any other document image_c_clave.
            if ("cde".equalsIgnoreCase(ocrField.getId())) {
                field.setImageRes(isDE ? R.drawable.image_d_clave : R.drawable.image_c_clave);
            } else if ("ocrNumber".equalsIgnoreCase(ocrField.getId())) {
                field.setImageRes(isDE ? R.drawable.image_d_ocr_number : R.drawable.image_c_ocr_number);
            } else if ("ne".equalsIgnoreCase(ocrField.getId())) {
                // "ne" has a hint image only for non-DE documents; on DE it is shown without one.
                if (!isDE) {
                    field.setImageRes(R.drawable.image_c_ne);
                }
            } else if (isDE && "documentNumber".equalsIgnoreCase(ocrField.getId())) {
                field.setImageRes(R.drawable.image_d_document_number);
            }

            // Focus goes to the first field whose value is empty, so the user starts where input
            // is missing.
            if (TextUtils.isEmpty(field.getCurrentValue()) && !focusRequested) {
                field.requestFocus();
                focusRequested = true;
            }

            fieldsLayout.addView(field);
        }

        // No required fields means nothing to verify, so it returns success without showing the
        // form.
        if (!hasRequiredField) {
            setResult(RESULT_OK);
            finish();
            return;
        }

        findViewById(R.id.action_verify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray fields = new JSONArray();
                // Every child of the layout is an OCRFieldUI added above, so the cast holds and
                // each shown field is sent.
                for (int i = 0; i < fieldsLayout.getChildCount(); i++) {
                    OCRFieldUI ocrFieldUI = (OCRFieldUI) fieldsLayout.getChildAt(i);
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("id", ocrFieldUI.getFieldId());
                        jsonObject.put("value", ocrFieldUI.getCurrentValue());
                        fields.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The progress dialog is dismissed in the callback before either outcome is
                // handled.
                showProgressDialog();
                RequestManager.getInstance().privateRequest(new UpdateDocumentFieldsRequest<>(Mati.getInstance().getClientId(), document.getId(), fields, DefaultResponse.class), new RequestManager.Callback<DefaultResponse>() {
                    @Override
                    public void callback(DefaultResponse pResponse) {
                        dismissProgressDialog();
                        if (pResponse.isSuccess()) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            Util.showErrorMessage(VerifyDataActivity.this, pResponse.getResponseCode(), pResponse.getErrorMessage(), R.string.something_went_wrong);
                        }
                    }
                });
            }
        });

    }
}
