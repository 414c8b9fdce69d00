/*
 * Draws a scrollable TV programme guide from Realm channel results. RealmEPGData takes a snapshot
 * of the channels and, for each channel, the programmes that overlap a time window. EPGViewer maps
 * times to x positions and channels to rows, then paints programme boxes, a fixed channel column,
 * a time bar and a line at the current time. The selection is a channel position plus a programme
 * index into that snapshot. D-pad key-ups move it, and every change scrolls it into view, redraws
 * and reports to the selected-event listener. layoutData builds a snapshot only from results
 * passed to setData, so recalculateAndRedraw does nothing before setData.
 */
package com.meltaren.epg

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Parcelable
import android.util.AttributeSet
import android.view.AbsSavedState
import android.view.KeyEvent
import android.view.View
import android.widget.Scroller
import com.meltaren.common.formatToPattern
import com.meltaren.data.Epg
import com.meltaren.data.Stream
import com.meltaren.epg.domain.EPGState
import io.realm.RealmResults
import java.util.concurrent.TimeUnit.DAYS
import java.util.concurrent.TimeUnit.MINUTES

/**
 * EPGData over the guide's channels; each channel's programmes are those overlapping [from, to),
 * sorted by start time.
 */
class RealmEPGData(results: RealmResults<Stream>, from: Long, to: Long) : EPGData {
    /**
     * toList puts the results into a plain Kotlin list, so the positions used by every getter stay
     * fixed for this snapshot; layoutData builds a new snapshot whenever it runs.
     */
    private val channels = results.toList()
    /**
     * events[i] belongs to channels[i]. A programme is kept when it ends after from and starts
     * before to, so one running across either bound stays in. If from is 10:00, a 09:30–10:30
     * programme is kept and one ending exactly at 10:00 is dropped.
     */
    private val events = channels.map { channel ->
        channel.events.orEmpty()
            .filter { it.stopTimestamp > from && it.startTimestamp < to }
            .sortedBy { it.startTimestamp }
    }

    /**
     * Out-of-range positions give null instead of throwing.
     */
    override fun getChannel(position: Int): Stream? = channels.getOrNull(position)

    override val channelCount: Int get() = channels.size

    /**
     * Null when either index is out of range, including programPosition -1, which the view uses
     * when nothing is selected.
     */
    override fun getEvent(channelPosition: Int, programPosition: Int): Epg? =
        getEvents(channelPosition)?.getOrNull(programPosition)

    override fun getEvents(channelPosition: Int): List<Epg?>? = events.getOrNull(channelPosition)

    /**
     * indexOf compares by equals. A channel not in the snapshot gives -1, then null, then an empty
     * list.
     */
    override fun getEvents(channel: Stream): List<Epg?> = getEvents(channels.indexOf(channel)).orEmpty()

    /**
     * True whenever there are channels, even if none of them has programmes in the window.
     */
    override fun hasData(): Boolean = channels.isNotEmpty()
}

/**
 * Program guide: a fixed channel column and time bar, and per channel row its programmes as boxes
 * on a time line from a day before to a day after now. One programme is selected and moved with
 * the D-pad; Enter clicks its channel.
 */
class EPGViewer : View {
    constructor(ctx: Context) : super(ctx)
    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs)
    constructor(ctx: Context, attrs: AttributeSet, defStyleRes: Int) : super(ctx, attrs, defStyleRes)

    private val density = resources.displayMetrics.density
    private val channelWidth = 180 * density
    private val rowHeight = 56 * density
    private val timeBarHeight = 32 * density
    /**
     * At 4 dp per minute an hour is 240 dp wide, and the two-day time line is about 11520 dp plus
     * up to 120 dp from rounding timeStart down.
     */
    private val pxPerMinute = 4 * density
    private val gap = 1 * density
    private val pad = 8 * density

    /**
     * One paint is shared by boxes, panels and the now line, so its colour is set before every
     * draw.
     */
    private val paint = Paint()
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 14 * resources.displayMetrics.scaledDensity
    }
    /**
     * One RectF is reused for every box and panel. drawText clips to whatever rect last holds, so
     * rect must be set before each drawText call.
     */
    private val rect = RectF()
    private val scroller = Scroller(context)

    private var results: RealmResults<Stream>? = null
    private var epgData: EPGData? = null
    private var timeStart = 0L
    private var timeEnd = 0L
    private var selChannel = 0
    /**
     * -1 means no programme is selected; selectedEvent is then null.
     */
    private var selProgram = -1
    /**
     * Set from saved state and kept until the next recalculateAndRedraw uses it once.
     */
    private var restoredEvent: Epg? = null

    private var clickListener: EPGClickListener? = null
    private var eventSelectedListener: ((Int, Epg?) -> Unit)? = null

    init {
        isFocusable = true
    }

    fun setEPGClickListener(listener: EPGClickListener) {
        clickListener = listener
    }

    /** The listener gets the selected channel's position and programme (null if it has none). */
    fun setEventSelectedListener(listener: (Int, Epg?) -> Unit) {
        eventSelectedListener = listener
    }

    /**
     * Resets the selection to the first channel with no programme and rebuilds the snapshot. It
     * neither scrolls nor calls the listener; recalculateAndRedraw does that.
     */
    fun setData(results: RealmResults<Stream>) {
        this.results = results
        selChannel = 0
        selProgram = -1
        layoutData()
        invalidate()
    }

    /**
     * Rebuilds the time line around now and selects epg, else the programme kept across
     * recreation, else the current one of the selected channel; withAnimation scrolls to it
     * smoothly.
     */
    fun recalculateAndRedraw(epg: Epg?, withAnimation: Boolean) {
        layoutData()
        val data = epgData ?: return
        // An explicit epg wins over the saved one. Clearing restoredEvent makes sure the saved
        // programme is applied only once.
        val target = epg ?: restoredEvent
        restoredEvent = null
        // Searches channels in order, matching by id. The first channel holding the programme
        // wins, so a programme listed under two channels selects the upper row.
        val found = target?.let { t ->
            (0 until data.channelCount).asSequence().mapNotNull { ch ->
                data.getEvents(ch)?.indexOfFirst { it?.id == t.id }?.takeIf { it >= 0 }?.let { ch to it }
            }.firstOrNull()
        }
        if (found != null) {
            selChannel = found.first
            selProgram = found.second
        } else {
            // Keeps the previous channel while it is still in range; with no channels it clamps to
            // 0.
            selChannel = selChannel.coerceIn(0, (data.channelCount - 1).coerceAtLeast(0))
            selProgram = programAt(selChannel, System.currentTimeMillis())
        }
        onSelectionChanged(withAnimation)
    }

    private fun layoutData() {
        val now = System.currentTimeMillis()
        val half = MINUTES.toMillis(30)
        // Integer division rounds the start down to a multiple of 30 minutes, so the time bar's
        // half-hour labels land on whole steps. A value 17 minutes past such a multiple loses
        // those 17 minutes.
        timeStart = (now - DAYS.toMillis(1)) / half * half
        timeEnd = now + DAYS.toMillis(1)
        // Stays null until setData has supplied results.
        epgData = results?.let { RealmEPGData(it, timeStart, timeEnd) }
    }

    private val selectedEvent: Epg? get() = epgData?.getEvent(selChannel, selProgram)

    /** The programme running at time, else the next one, else the channel's last; -1 if none. */
    private fun programAt(channel: Int, time: Long): Int {
        val events = epgData?.getEvents(channel).orEmpty()
        // Programmes are sorted by start, so the first one ending after time is either running at
        // time or the next to start.
        val i = events.indexOfFirst { it != null && it.stopTimestamp > time }
        // If every programme has ended this gives the last one; an empty channel gives 0 - 1 = -1.
        return if (i >= 0) i else events.size - 1
    }

    /**
     * Scrolls and invalidates before the listener runs, so the listener sees the view already
     * moved.
     */
    private fun onSelectionChanged(animate: Boolean) {
        scrollToSelection(animate)
        invalidate()
        eventSelectedListener?.invoke(selChannel, selectedEvent)
    }

    /**
     * Content x coordinate: timeStart sits at the channel column's right edge. A programme
     * starting 90 minutes after timeStart begins at channelWidth plus 360 dp.
     */
    private fun xOf(time: Long) = channelWidth + (time - timeStart) / 60000f * pxPerMinute

    /**
     * Row 0 starts below the time bar.
     */
    private fun rowTop(channel: Int) = timeBarHeight + channel * rowHeight

    private fun scrollToSelection(animate: Boolean) {
        val data = epgData ?: return
        // Before layout the size is unknown; onSizeChanged calls this again once a size is known.
        if (width == 0 || height == 0) return
        var x = scrollX
        var y = scrollY
        val top = rowTop(selChannel)
        // A row hidden under the time bar is scrolled so that it sits just below the bar.
        if (top - timeBarHeight < y) y = (top - timeBarHeight).toInt()
        // A row below the bottom edge is scrolled so that its bottom meets the view's bottom.
        if (top + rowHeight > y + height) y = (top + rowHeight - height).toInt()
        selectedEvent?.let {
            val left = xOf(it.startTimestamp)
            val right = xOf(it.stopTimestamp)
            // The right edge is aligned first and the left edge second, so a programme wider than
            // the view ends up with its start visible.
            if (right > x + width) x = (right - width).toInt()
            if (left - channelWidth < x) x = (left - channelWidth).toInt()
        }
        // Clamps scrolling between 0 and the end of the time line.
        x = x.coerceAtMost((xOf(timeEnd) - width).toInt()).coerceAtLeast(0)
        // Lets the last row reach the bottom edge; with fewer rows than fit, coerceAtLeast keeps
        // the scroll at 0.
        y = y.coerceAtMost((rowTop(data.channelCount) - height).toInt()).coerceAtLeast(0)
        if (animate) {
            scroller.startScroll(scrollX, scrollY, x - scrollX, y - scrollY)
            postInvalidateOnAnimation()
        } else {
            // Stops any running animation so it cannot pull the view away from the direct jump.
            scroller.forceFinished(true)
            scrollTo(x, y)
        }
    }

    override fun computeScroll() {
        // computeScrollOffset stays true while the animation runs; each frame moves the view and
        // asks for another frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.currX, scroller.currY)
            postInvalidateOnAnimation()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        scrollToSelection(false)
    }

    // Key-ups are left to the activity, which forwards them to onKeyUp (and resets its timers);
    // downs of the guide's keys are consumed here so focus stays on the guide.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        if (event.keyCode in KEYS) event.action == KeyEvent.ACTION_DOWN else super.dispatchKeyEvent(event)

    /**
     * Selection moves on key-up; dispatchKeyEvent consumes the downs.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val data = epgData ?: return super.onKeyUp(keyCode, event)
        val count = data.getEvents(selChannel)?.size ?: 0
        when (keyCode) {
            // Left stops at the first programme. With -1 selected it stays at -1.
            KeyEvent.KEYCODE_DPAD_LEFT -> if (selProgram > 0) selProgram--
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (selProgram < count - 1) selProgram++
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                val next = selChannel + if (keyCode == KeyEvent.KEYCODE_DPAD_UP) -1 else 1
                // At the first or last row the key is consumed with no change, and the listener is
                // not called.
                if (next !in 0 until data.channelCount) return true
                val now = System.currentTimeMillis()
                // Keeps the time position across rows: from the programme running now it uses now,
                // otherwise the programme's start. Moving down from an upcoming show therefore
                // lands on whatever runs at that start time.
                val time = selectedEvent?.let { if (it.isCurrent()) now else it.startTimestamp } ?: now
                selChannel = next
                selProgram = programAt(next, time)
            }
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                // Reports the channel even when no programme is selected, then returns without
                // redrawing or calling the listener.
                clickListener?.onChannelClicked(selChannel, data.getChannel(selChannel))
                return true
            }
            else -> return super.onKeyUp(keyCode, event)
        }
        // Every move path reaches this point even if the index did not change, such as left at
        // index 0, so the listener is called again with the same selection.
        onSelectionChanged(false)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val data = epgData ?: return
        // The canvas is already scrolled: the channel column is drawn at scrollX, the time bar at scrollY.
        val left = scrollX + channelWidth
        val right = (scrollX + width).toFloat()
        val top = scrollY + timeBarHeight
        val bottom = (scrollY + height).toFloat()
        // from and to bound the time shown in the programme area. With scrollX at 240 dp, from is
        // timeStart plus 60 minutes.
        val from = timeStart + ((left - channelWidth) / pxPerMinute * 60000).toLong()
        val to = from + ((right - left) / pxPerMinute * 60000).toLong()
        canvas.drawColor(BACKGROUND)

        // The first row ignores the time bar's height, so it may include a row that is fully
        // hidden under the bar; the clips keep it from showing.
        val firstRow = (scrollY / rowHeight).toInt()
        val lastRow = minOf(data.channelCount - 1, ((scrollY + height) / rowHeight).toInt())
        for (ch in firstRow..lastRow) {
            val y = rowTop(ch)
            canvas.save()
            // Clips boxes to the area right of the channel column and below the time bar, so they
            // slide under both.
            canvas.clipRect(left, top, right, bottom)
            data.getEvents(ch)?.forEachIndexed { i, e ->
                if (e == null || e.stopTimestamp <= from || e.startTimestamp >= to) return@forEachIndexed
                // Each side is inset by gap, leaving a 2-gap seam between neighbouring boxes and
                // rows.
                rect.set(xOf(e.startTimestamp) + gap, y + gap, xOf(e.stopTimestamp) - gap, y + rowHeight - gap)
                paint.color = if (ch == selChannel && i == selProgram) SELECTED else EVENT
                canvas.drawRect(rect, paint)
                // Text starts at the box's visible left edge, so a title stays readable when the
                // box begins off screen.
                drawText(canvas, e.title.orEmpty(), maxOf(rect.left, left))
            }
            canvas.restore()
            canvas.save()
            // The channel cell is drawn after the boxes and clipped below the time bar, so it
            // covers boxes scrolled beneath it.
            canvas.clipRect(scrollX.toFloat(), top, right, bottom)
            rect.set(scrollX.toFloat(), y + gap, left - gap, y + rowHeight - gap)
            paint.color = PANEL
            canvas.drawRect(rect, paint)
            data.getChannel(ch)?.let { drawText(canvas, "${it.num}  ${it.name.orEmpty()}", rect.left) }
            canvas.restore()
        }

        // The time bar panel is drawn after all rows, covering them as they scroll up.
        rect.set(scrollX.toFloat(), scrollY.toFloat(), right, top - gap)
        paint.color = PANEL
        canvas.drawRect(rect, paint)
        canvas.save()
        canvas.clipRect(left, scrollY.toFloat(), right, top)
        val half = MINUTES.toMillis(30)
        // The first label is the half-hour mark at or before from. Because timeStart is itself on
        // a half hour, every label falls on a half-hour mark.
        var t = timeStart + (from - timeStart) / half * half
        while (t < to) {
            drawText(canvas, t.formatToPattern("hh:mm a"), xOf(t))
            t += half
        }
        canvas.restore()

        val nowX = xOf(System.currentTimeMillis())
        // The now line is drawn last, over the rows and the bar, and only when it falls in the
        // programme area.
        if (nowX in left..right) {
            paint.color = NOW_LINE
            paint.strokeWidth = 2 * density
            canvas.drawLine(nowX, scrollY.toFloat(), nowX, bottom, paint)
        }
    }

    /** Draws text at x + pad, vertically centred in rect and clipped to it. */
    private fun drawText(canvas: Canvas, text: String, x: Float) {
        canvas.save()
        canvas.clipRect(rect)
        // ascent is negative, so the baseline moves down by half the text height. With ascent -14
        // and descent 4, the baseline is centerY + 5.
        canvas.drawText(text, x + pad, rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
        canvas.restore()
    }

    /**
     * Saves only the selected programme. If the superclass returns null, EMPTY_STATE is used as
     * the parent state.
     */
    override fun onSaveInstanceState(): Parcelable =
        EPGState(super.onSaveInstanceState() ?: AbsSavedState.EMPTY_STATE).apply { currentEvent = selectedEvent }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // State of any other type is handed to the superclass untouched.
        if (state !is EPGState) return super.onRestoreInstanceState(state)
        super.onRestoreInstanceState(state.superState)
        restoredEvent = state.currentEvent
        // With data already loaded the selection is restored now; otherwise restoredEvent waits
        // for the next recalculateAndRedraw.
        if (epgData != null) recalculateAndRedraw(null, false)
    }

    companion object {
        /**
         * dispatchKeyEvent uses these keys to decide which key-downs the guide consumes.
         */
        private val KEYS = setOf(
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER
        )
        private val BACKGROUND = 0xFF1B1B1B.toInt()
        private val PANEL = 0xFF2D2D2D.toInt()
        private val EVENT = 0xFF3C3C3C.toInt()
        private val SELECTED = 0xFF1E88E5.toInt()
        private val NOW_LINE = 0xFFE53935.toInt()
    }
}
