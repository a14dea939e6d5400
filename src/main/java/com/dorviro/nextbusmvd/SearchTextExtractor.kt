package com.dorviro.nextbusmvd

import textevents.TextChangeEvent

/**
 * Maps each text change event to the field's full current text.
 */
internal object SearchTextExtractor : (TextChangeEvent) -> String {

    override fun invoke(event: TextChangeEvent): String = event.view.text.toString()
}
