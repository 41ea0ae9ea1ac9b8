/*
 * Pairs an integer id with two string resource ids, all fixed at construction.
 */
package com.lorronia.phonecleaner.datalayers.models

import androidx.annotation.StringRes

data class ActivityModel(
    val activityId: Int,
    @StringRes val activityName: Int,
    @StringRes val activityLottie: Int
)
