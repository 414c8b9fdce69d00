/*
 * Keeps the guide's selected event in the view's saved state so it can be restored after
 * recreation. Only the event's id goes into the parcel, and on restore a bare Epg holding just
 * that id is rebuilt. Other event fields are empty after restore until the guide looks the event
 * up.
 */
package com.meltaren.epg.domain

import android.os.Parcel
import android.os.Parcelable
import android.view.View
import com.meltaren.data.Epg

//Main state to hold saved instance states as the user navigates through the guide
class EPGState : View.BaseSavedState {

    var currentEvent: Epg? = null

    constructor(superState: Parcelable) : super(superState)

    // The guide finds the event again by its id, so the id alone is written.
    private constructor(source: Parcel) : super(source) {
        currentEvent = source.readString()?.let { Epg(id = it) }
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        // A null event writes a null string, which the restoring constructor turns back into a
        // null currentEvent.
        out.writeString(currentEvent?.id)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<EPGState> {
            override fun createFromParcel(source: Parcel) = EPGState(source)
            override fun newArray(size: Int) = arrayOfNulls<EPGState>(size)
        }
    }
}
