/*
 * Reports the document type a screen handles and whether that document is required.
 */
package com.lannenex.mati_kyc_sdk.kyc.document;

import com.lannenex.mati_kyc_sdk.models.IdentityDocument.Type;

public interface DocumentInterface {

    Type getDocumentType();

    boolean isRequired();
}
