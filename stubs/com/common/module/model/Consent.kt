// Stands in for com.common.module.model.Consent of the maker's common module (not to be had):
// the consent texts as Gson reads them from the maker's server (GET /consent/privacy-policy).
package com.common.module.model

class Consent(val data: Data? = null) {
    class Data(val account: Account? = null)

    /** learnMore is "privacy title#learn-more text"; urlPp is the privacy policy's address. */
    class Account(
        val title: String? = null,
        val careData: String? = null,
        val askContinueData: String? = null,
        val description: String? = null,
        val button1: String? = null,
        val button2: String? = null,
        val button3: String? = null,
        val learnMore: String? = null,
        val urlPp: String? = null,
    )
}
