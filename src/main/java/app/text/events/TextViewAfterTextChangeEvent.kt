package app.text.events

import android.text.Editable
import android.widget.TextView

/**
 * editable is nullable because initialValue builds it from view.editableText.
 */
public data class TextViewAfterTextChangeEvent(
    val view: TextView,
    val editable: Editable?
)
