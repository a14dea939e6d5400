/*
 * Maps a text-change event to its view's current text, used as search keywords.
 */
package com.dorviro.nextbusmvd

import app.text.events.TextViewAfterTextChangeEvent

internal object SearchTextExtractor : (TextViewAfterTextChangeEvent) -> String {

    override fun invoke(event: TextViewAfterTextChangeEvent): String = event.view.text.toString()
}
