/*
 * Adds small extensions for views, times, strings, key codes and disposables. Each one also gets a
 * top-level form named for Java callers where needed. Time values are epoch milliseconds,
 * formatted and shifted between zones with Joda-Time. Remote key presses map to digits through the
 * contiguous KEYCODE ranges.
 */
package com.meltaren.common

import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

/**
 * View extensions
 */

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.isVisible() = visibility == View.VISIBLE

/**
 * The JvmName is required because the extension View.visible() already compiles to a static
 * visible(View), and the wrapper would clash with it.
 */
@JvmName("visibleOf") fun visible(view: View) = view.visible()

@JvmName("goneOf") fun gone(view: View) = view.gone()

@JvmName("isVisibleOf") fun isVisible(view: View) = view.isVisible()

val View.isInvisible get() = visibility == View.INVISIBLE

val View.isGone get() = visibility == View.GONE


/**
 * Long extensions
 */

fun Long.formatToPattern(pattern: String): String {
    return DateTimeFormat
        .forPattern(pattern)
        .print(this)
}

@JvmName("formatToPatternOf") fun formatToPattern(time: Long, pattern: String) = time.formatToPattern(pattern)


/**
 * Keeps the wall-clock fields of this instant but reinterprets them as being in fromTz. It then
 * converts them to the device zone and prints each intermediate step.
 */
fun Long.toLocal(fromTz: String): Long {
    var zone = DateTime(this)
    println(zone)
    zone = zone.toDateTime()
        .withZoneRetainFields(DateTimeZone.forID(fromTz))
    println(zone)
    zone = zone.withZone(DateTimeZone.getDefault())
    println(zone)
    return zone.millis
}

fun Long.toDuration(): String {
    // Hours never wrap, so 3_723_000 ms gives 3723 s: sec 3, then 62 min gives min 2, and hours is
    // 1, producing "01:02:03".
    var seconds = this / 1000
    val sec = seconds % 60
    seconds /= 60
    val min = seconds % 60
    seconds /= 60
    val hours = seconds
    return String.format("%02d:%02d:%02d", hours, min, sec)
}

fun now(): Long {
    return System.currentTimeMillis()
}


/**
 * String extensions
 */
fun String.fromBase64(): String {
    // Base64.decode throws IllegalArgumentException on malformed input, and the bytes become text
    // in the platform default charset.
    return String(Base64.decode(this, Base64.DEFAULT))
}


fun String.parseDate(timeZone: String): Long {
    val pattern = "yyyy-MM-dd HH:mm:ss"

    // Parse errors throw IllegalArgumentException. The parsed fields are pinned to the server zone
    // and then shifted to the device zone.
    val zone = DateTimeFormat.forPattern(pattern)
            .parseDateTime(this)
            .withZoneRetainFields(DateTimeZone.forID(timeZone)) // Set the server time zone
            .withZone(DateTimeZone.getDefault()) // Set local time zone

    return zone.millis
}

/**
 * Returns tryBlock's result on success. On any Throwable it prints the trace and returns
 * catchBlock's result, or null when no catchBlock is given. finalBlock runs in both cases.
 */
inline fun <T> tryWithCatch(tryBlock: () -> T,
                            noinline catchBlock: ((Throwable) -> T)? = null,
                            noinline finalBlock: (() -> Unit)? = null): T? = try {
    tryBlock()
} catch (e: Throwable) {
    e.printStackTrace()
    catchBlock?.invoke(e)
} finally {
    finalBlock?.invoke()
}

inline fun <T> tryWithCatch(tryBlock: () -> T): T? = tryWithCatch(tryBlock, null)


/**
 * Returns 0 for non-integers, blanks and values outside the Int range.
 */
fun String.numeric(): Int = toIntOrNull() ?: 0

/**
 * An empty string yields true, and Unicode digits beyond 0-9 also count.
 */
fun String.isNumeric(): Boolean = all { char -> char.isDigit() }

@JvmName("isNumericOf") fun isNumeric(text: String) = text.isNumeric()

fun String.fromHtml(): Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    Html.fromHtml(this, Html.FROM_HTML_MODE_COMPACT)
} else {
    Html.fromHtml(this)
}

@JvmName("fromHtmlOf") fun fromHtml(text: String) = text.fromHtml()

/**
 * RxJava
 */
fun Disposable.addTo(composite: CompositeDisposable) {
    composite.add(this)
}


fun calculateEpgProgress(start: Long, end: Long): Int {
    val now = now()
    // Not clamped, so start=0, end=200 at now=50 gives 25. A time before start goes negative, and
    // one after end exceeds 100.
    return ((now - start).toDouble() / (end - start)).toFloat().times(100).toInt()
}

fun Int.isNumberCode(): Boolean = (this in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) || (this in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9)

@JvmName("isNumberCodeOf") fun isNumberCode(keyCode: Int) = keyCode.isNumberCode()

@JvmName("toNumberOf") fun toNumber(keyCode: Int) = keyCode.toNumber()

/**
 * Relies on each key range being contiguous, so KEYCODE_5 minus KEYCODE_0 is 5. Any other key
 * returns -1.
 */
fun Int.toNumber(): Int {
    return when (this) {
        in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
            this - KeyEvent.KEYCODE_0
        }
        in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> {
            this - KeyEvent.KEYCODE_NUMPAD_0
        }
        else -> {
            -1
        }
    }
}
