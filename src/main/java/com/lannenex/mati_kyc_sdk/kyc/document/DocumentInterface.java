/*
 * Lets an implementer report which identity document type it handles.
 */
package com.lannenex.mati_kyc_sdk.kyc.document;

import com.lannenex.mati_kyc_sdk.models.IdentityDocument;

/**
 * Общий интерфейс для документов
 */
public interface DocumentInterface {
    IdentityDocument.Type getDocumentType();
}
