/*
 * Carries a list of countries as a SocketEvent subtype.
 */
package com.lannenex.mati_kyc_sdk.server

import com.lannenex.mati_kyc_sdk.models.Country

data class CountriesReceivedEvent(
    val countries: List<Country>
) : SocketEvent()
