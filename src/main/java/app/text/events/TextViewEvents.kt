/*
 * Wraps the receiver in a new after-text-change observable on every call.
 */
package app.text.events

import android.widget.TextView
import com.jakewharton.rxbinding4.InitialValueObservable

public fun TextView.afterTextChangeEvents(): InitialValueObservable<TextViewAfterTextChangeEvent> {
    return TextViewAfterTextChangeObservable(this)
}
