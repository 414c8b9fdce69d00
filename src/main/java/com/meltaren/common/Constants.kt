/*
 * Holds app-wide strings and service addresses. The contact strings are built once from the
 * mutable name, site and email fields. Each endpoint getter reads a JVM system property on every
 * access and falls back to its built-in address.
 */
package com.meltaren.common

object Constants {

    var appName: String = "Sample TV"
    var website: String = "http://sampletv.example"
    var email: String = "support@sampletv.example"
    var contactSupport = "Contact our support : $email"
    var visitOurWebsite = "Visit our website : $website"
    /**
     * Evaluated once when the object initializes, so later changes to website or email never reach
     * these three strings.
     */
    var contactUs = "<![CDATA[ $visitOurWebsite <br /> or $contactSupport]]>"

    val END_POINT: String get() = System.getProperty("meltaren.endpoint", "http://203.0.113.10:25461/")

    val LOCATION_API: String get() = System.getProperty("meltaren.location_api", "http://ip-api.com/json")
    val SERVERS_API: String get() = System.getProperty("meltaren.servers_api", "http://www.speedtest.net/speedtest-servers.php")
    val IP_API: String get() = System.getProperty("meltaren.ip_api", "https://api.ipify.org/")

    /**
     * String.format template filled with host, port, username and password, in that order.
     */
    val EPG_URL = "http://%s:%s/xmltv.php?username=%s&password=%s"

    val SERIES_URL = "http://%s:%s/series/%s/%s/%s.%s"
}
