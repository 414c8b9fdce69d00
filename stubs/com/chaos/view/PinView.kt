// Stand-in for PinView (a PIN entry field): a plain EditText.
package com.chaos.view

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.util.AttributeSet

/**
 * Draws a plain text field and reads none of PinView's own attributes, unlike the library, which
 * draws one box per digit.
 */
class PinView(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs)
