/*
 * Contract for loading, saving, requesting, showing and clearing a Consent, reporting completion
 * through ResultCallback.
 */
package app.contract

import com.common.module.model.Consent

interface ConsentManager {
    fun loadConsent()
    fun saveConsent(status: Consent)
    fun requestConsent(consentDone: ResultCallback)
    fun showConsentForm(consentDone: ResultCallback)
    fun clearConsent()
}
