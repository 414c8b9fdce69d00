/*
 * Root of a settings XML document whose optional servers element holds the Server entries; the
 * list stays null without it.
 */
package com.meltaren.data

import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "settings", strict = false)
class ServersList {
    @field:ElementList(name = "servers", required = false)
    var servers: List<Server>? = null
}
