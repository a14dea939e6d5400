/*
 * Turns a TextView's after-text-change callbacks into an RxJava stream of events that pair the
 * view with its Editable. Each subscription creates one watcher, which is handed to the observer
 * as its Disposable and then attached to the view. Disposing the watcher detaches it again. The
 * initial value comes from view.editableText through the InitialValueObservable base.
 */
package app.text.events

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.jakewharton.rxbinding4.InitialValueObservable
import io.reactivex.rxjava3.android.MainThreadDisposable
import io.reactivex.rxjava3.core.Observer

internal class TextViewAfterTextChangeObservable(
    private val view: TextView
) : InitialValueObservable<TextViewAfterTextChangeEvent>() {

    protected override fun subscribeListener(observer: Observer<in TextViewAfterTextChangeEvent>) {
        // The listener goes to observer.onSubscribe before it is attached, so the observer holds it before
        // any text change can fire.
        val listener = TextWatcherListener(view, observer)
        observer.onSubscribe(listener)
        view.addTextChangedListener(listener)
    }

    /**
     * A getter, so it reads the text when the base asks for it, not when the observable was built.
     */
    protected override val initialValue: TextViewAfterTextChangeEvent get() {
        return TextViewAfterTextChangeEvent(view, view.editableText)
    }

    private class TextWatcherListener(
        private val view: TextView,
        private val observer: Observer<in TextViewAfterTextChangeEvent>
    ) : MainThreadDisposable(), TextWatcher {

        /**
         * MainThreadDisposable runs this on the main thread, so the watcher is removed there
         * whichever thread disposes.
         */
        protected override fun onDispose() {
            view.removeTextChangedListener(this)
        }

        public override fun afterTextChanged(s: Editable) {
            // The event keeps s itself, not a copy of its text.
            observer.onNext(TextViewAfterTextChangeEvent(view, s))
        }

        /**
         * Only afterTextChanged emits; this and onTextChanged exist to satisfy TextWatcher and do
         * nothing.
         */
        public override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
        }

        public override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        }
    }
}
