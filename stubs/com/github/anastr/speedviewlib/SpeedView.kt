// Stand-in for SpeedView (a speedometer gauge): draws an arc filled to the speed (0..100) and the value.
package com.github.anastr.speedviewlib

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class SpeedView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 12f; textAlign = Paint.Align.CENTER }
    /** The needle does not move by itself here, so there is no tremble to switch off. */
    var isWithTremble = true
    var speedAt = 0f
        @JvmName("assignSpeedAt") set(value) {
            field = value
            invalidate()
        }

    fun setSpeedAt(speed: Float) {
        speedAt = speed
    }

    /** Nothing is animated, so there is nothing to stop. */
    fun stop() {
    }

    override fun onDraw(canvas: Canvas) {
        val r = minOf(width, height) / 2f - paint.strokeWidth
        val box = RectF(width / 2f - r, height / 2f - r, width / 2f + r, height / 2f + r)
        paint.style = Paint.Style.STROKE
        paint.color = Color.LTGRAY
        canvas.drawArc(box, 135f, 270f, false, paint)
        paint.color = Color.GREEN
        // The range is fixed at 0..100 here; SpeedView's configurable min and max speed do not
        // exist.
        canvas.drawArc(box, 135f, 270f * speedAt.coerceIn(0f, 100f) / 100f, false, paint)
        paint.style = Paint.Style.FILL
        paint.color = Color.GRAY
        paint.textSize = r / 3
        canvas.drawText(String.format("%.1f", speedAt), width / 2f, height / 2f + paint.textSize / 3, paint)
    }
}
