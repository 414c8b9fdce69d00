/*
 * Maps one server XML element through Simple XML, reading each field from the attribute of the
 * same name. Because strict is false, XML content with no matching field is skipped instead of
 * failing the parse.
 */
package com.meltaren.data

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root

@Root(name = "server", strict = false)
class Server {
    /**
     * The field use-site target puts each annotation on the backing field, which Simple XML sets
     * directly.
     */
    @field:Attribute(name = "id")
    var id: String? = null

    @field:Attribute(name = "lon")
    var lon: String? = null

    @field:Attribute(name = "host")
    var host: String? = null

    @field:Attribute(name = "name")
    var name: String? = null

    @field:Attribute(name = "sponsor")
    var sponsor: String? = null

    @field:Attribute(name = "url")
    var url: String? = null

    @field:Attribute(name = "lat")
    var lat: String? = null

    @field:Attribute(name = "cc")
    var cc: String? = null

    @field:Attribute(name = "country")
    var country: String? = null

    /**
     * Lists all nine attributes for logging.
     */
    override fun toString(): String {
        return "ClassPojo [id = $id, lon = $lon, host = $host, name = $name, sponsor = $sponsor, url = $url, lat = $lat, cc = $cc, country = $country]"
    }
}
