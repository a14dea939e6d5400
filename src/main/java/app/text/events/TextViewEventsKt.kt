package app.text.events

import android.widget.TextView

/**
 * Returns a new TextViewAfterTextChangeObservable over this view on every call.
 */
public fun TextView.afterTextChangeEvents(): z3.a_2<TextViewAfterTextChangeEvent> {
    return TextViewAfterTextChangeObservable(this)
}
