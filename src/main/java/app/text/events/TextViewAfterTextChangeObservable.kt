package app.text.events

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import U3.h_2

internal class TextViewAfterTextChangeObservable(
    private val view: TextView
) : z3.a_2<TextViewAfterTextChangeEvent>() {

    @Override
    protected override fun u(observer: h_2<in TextViewAfterTextChangeEvent>) {
        // The listener goes to observer.c before it is attached, so the observer holds it before
        // any text change can fire.
        val listener = TextWatcherListener(view, observer)
        observer.c(listener)
        view.addTextChangedListener(listener)
    }

    @Override
    protected override fun t(): TextViewAfterTextChangeEvent {
        // Uses the view's current editableText, which may be null, instead of waiting for a
        // change.
        return TextViewAfterTextChangeEvent(view, view.editableText)
    }

    private class TextWatcherListener(
        private val view: TextView,
        private val observer: h_2<in TextViewAfterTextChangeEvent>
    ) : V3.a_2(), TextWatcher {

        @Override
        protected override fun a() {
            // Detaches this watcher so the view stops calling it.
            view.removeTextChangedListener(this)
        }

        @Override
        public override fun afterTextChanged(s: Editable) {
            // Only after-change callbacks emit; the before and on hooks stay empty.
            observer.e(TextViewAfterTextChangeEvent(view, s))
        }

        @Override
        public override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
        }

        @Override
        public override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        }
    }
}
