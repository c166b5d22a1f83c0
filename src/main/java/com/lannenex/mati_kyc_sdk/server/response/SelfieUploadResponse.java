/*
 * Adds nothing to DefaultResponse, so only the inherited error-message parsing applies.
 */
package com.lannenex.mati_kyc_sdk.server.response;

public class SelfieUploadResponse extends DefaultResponse {

}
