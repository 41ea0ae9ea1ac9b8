// Stands in for com.common.module.model.ConsentResponse of the maker's common module (not to be had):
// the answer to POST consent/policy-button, which the app only receives and never reads.
package com.common.module.model

class ConsentResponse
