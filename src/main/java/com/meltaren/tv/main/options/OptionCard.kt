/*
 * Card data: OptionsFragment picks the click action by id; icon is a drawable resource.
 */
package com.meltaren.tv.main.options

import android.support.annotation.DrawableRes

data class OptionCard(
        val id: Int,
        val title: String,
        val subtitle: String,
        @DrawableRes val icon: Int
)
