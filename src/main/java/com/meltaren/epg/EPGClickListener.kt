/*
 * Callbacks for taps on EPG program events, on channels, and on the reset button.
 */
package com.meltaren.epg

import com.meltaren.data.Epg
import com.meltaren.data.Stream

interface EPGClickListener {
     fun onEventClicked(channelPosition: Int, programPosition: Int, epgEvent: Epg?)

     fun onChannelClicked(channelPosition: Int, epgChannel: Stream?)

     fun onResetButtonClicked()



}
