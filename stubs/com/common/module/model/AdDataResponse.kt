// Stands in for com.common.module.model.AdDataResponse of the maker's common module (not to be had):
// the ad settings as Gson reads them from the maker's server (GET /app/getAds) and from the data file.
package com.common.module.model

class AdDataResponse(
    val data: List<AdData>? = null,
    val isError: Boolean = false,
    val changeStatus: ChangeStatus? = null,
) {
    /** adsOfThisCategory is kept as the server sends it (the app only checks it is there). */
    class AdData(val adsOfThisCategory: List<Any>? = null)

    /** buttonText is "name##button label". */
    class ChangeStatus(
        val appLogo: String? = null,
        val description: String? = null,
        val buttonText: String? = null,
        val playStoreUrl: String? = null,
    )
}
