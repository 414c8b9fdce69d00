/*
 * Downloads an XMLTV feed and stores each programme as an Epg row in Realm. The Completable's
 * action fetches the URL with OkHttp and streams the body into the SAX parser. The anonymous
 * handler opens one write transaction in startDocument and reuses a single Epg as a scratch object
 * per programme element. When a programme ends, the Epg is linked to the Stream with the same
 * epgChannelId and written with insertOrUpdate. endDocument commits once and records the update
 * time; any parse error cancels the transaction and closes the Realm instead.
 */
package com.meltaren.epg

import com.meltaren.common.Utils
import com.meltaren.data.Epg
import com.meltaren.data.Stream
import io.reactivex.Completable
import io.realm.Realm
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParserFactory
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

/**
 * Parses XMLTV EPG XML
 */
class XmltvHandler(val url: String) {

    /**
     * Nothing runs until the Completable is subscribed, and the call executes synchronously on the
     * subscribing thread; a response with no body ends without parsing or error.
     */
    fun parse(): Completable {
        return Completable.fromAction {
            val client = OkHttpClient()
            val request = Request.Builder()
                    .url(url)
                    .build()
            val response = client.newCall(request).execute()

            // use closes the body stream after parsing, including when parse throws.
            response.body()?.byteStream()?.use {
                parse(it)
            }
        }
    }

    @Throws(ParserConfigurationException::class, SAXException::class, IOException::class)
    fun parse(inputStream: InputStream) {
        val factory = SAXParserFactory.newInstance()
        // The handlers below match on localName, which a parser fills only with namespaces on.
        factory.isNamespaceAware = true
        val parser = factory.newSAXParser()

        val handler = object : DefaultHandler() {

            // True only between a title or desc start and end tag, so characters collects text
            // from nothing else.
            private var currentElement = false
            internal var mEPG: Epg? = null
            internal var progress: Long = 0

            // Opened lazily on first use, normally in startDocument, so one Realm instance serves
            // the whole parse and is closed in endDocument or the catch block.
            val realm: Realm by lazy { Realm.getDefaultInstance() }

            private var currentValue = ""

            override fun startDocument() {
                realm.beginTransaction()

                mEPG = Epg()

                super.startDocument()
            }

            @Throws(SAXException::class)
            override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {

                when {
                    localName.equals("programme", ignoreCase = true) -> {
                        // formatDate stores -1 when an attribute is absent, so missing times still
                        // yield a numeric timestamp.
                        mEPG?.startTimestamp = formatDate(attributes.getValue("start"))
                        mEPG?.stopTimestamp = formatDate(attributes.getValue("stop"))

                        mEPG?.start = attributes.getValue("start")
                        mEPG?.end = attributes.getValue("stop")

                        mEPG!!.channelId = attributes.getValue("channel")
                    }
                    localName.equals("title", ignoreCase = true) -> {
                        currentElement = true
                        // Cleared here because the text may arrive over several characters calls
                        // that are appended together.
                        currentValue = ""
                    }
                    localName.equals("desc", ignoreCase = true) -> {
                        currentElement = true
                        currentValue = ""
                    }
                }
            }

            @Throws(SAXException::class)
            override fun endElement(uri: String, localName: String, qName: String) {
                when {
                    localName.equals("title", ignoreCase = true) -> {
                        currentElement = false
                        mEPG!!.title = currentValue
                    }
                    localName.equals("desc", ignoreCase = true) -> {
                        currentElement = false
                        mEPG!!.description = currentValue
                    }
                    localName.equals("programme", ignoreCase = true) -> {
                        // The stream lookup runs inside the open transaction; when no Stream
                        // matches, channel is set to null.
                        val query = realm.where(Stream::class.java)
                        val stream = query.equalTo("epgChannelId", mEPG?.channelId)?.findFirst()

                        mEPG?.channel = stream

                        // For channel "one", start 1000 and stop 2000 the id is "one-1000-2000",
                        // so the same programme in a later feed gets the same id.
                        mEPG!!.id = mEPG!!.channelId + "-" + mEPG!!.startTimestamp + "-" + mEPG!!.stopTimestamp

                        progress++
                        realm.insertOrUpdate(mEPG)

                        // A fresh object is needed because the inserted one must not be changed by
                        // the next programme's fields.
                        mEPG = Epg()
                        currentValue = ""
                    }
                }
            }

            override fun characters(ch: CharArray, start: Int, length: Int) {
                if (currentElement) {
                    currentValue += String(ch, start, length)
                }
            }

            override fun endDocument() {
                // All programmes become visible together here; nothing is committed before the
                // whole document is parsed.
                realm.commitTransaction()
                realm.close()

                // Reached only after a complete parse, because a failure goes to the catch block
                // instead.
                Utils.saveEpgUpdateTime(System.currentTimeMillis())

                super.endDocument()
            }
        }
        try {
            parser.parse(inputStream, handler)
        } catch (e: Exception) {
            // A feed that fails part way ends the open write and closes the Realm before the error
            // goes on.
            if (handler.realm.isInTransaction) handler.realm.cancelTransaction()
            handler.realm.close()
            throw e
        }
    }

    private fun formatDate(dateString: String?): Long {
        if (dateString == null) {
            return -1
        }
        // Expects fourteen date-time digits, a space, then a zone offset; text that does not match
        // throws ParseException, which ends the parse through the catch block.
        val format = SimpleDateFormat("yyyyMMddHHmmss ZZZZ")
        val date: Date = format.parse(dateString)
        return date.time
    }


}
