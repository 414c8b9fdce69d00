package com.meltaren.epg.domain

import android.os.Parcelable
import android.view.View
import com.meltaren.data.Epg

//Main state to hold saved instance states as the user navigates through the guide
class EPGState(superState: Parcelable) : View.BaseSavedState(superState) {

    var currentEvent: Epg? = null
}
