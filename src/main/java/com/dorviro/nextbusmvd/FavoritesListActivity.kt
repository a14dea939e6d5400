/*
 * Lists the stops flagged as favourites, reloading them from StopDatabase on every resume and
 * after a description is entered. Tapping a row opens StopActivity with that stop's CODE. Entered
 * text is stored as the stop's description through the CodeDialogFragment listener.
 */
package com.dorviro.nextbusmvd

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import app.transit.StopModel
import app.ui.adapters.StopAdapter
import app.ui.dialog.CodeDialogFragment
import com.dorviro.nextbusmvd.db.StopDatabase

/**
 * The favourite stops; a row opens its stop, and its edit button names it.
 */
class FavoritesListActivity : AppCompatActivity(), CodeDialogFragment.OnCodeListener {
    private lateinit var list: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ListView is the whole content view, built in code with no layout.
        list = ListView(this)
        setContentView(list)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        list.setOnItemClickListener { _, _, position, _ ->
            val stop = list.adapter.getItem(position) as StopModel
            startActivity(Intent(this, StopActivity::class.java).putExtra("CODE", stop.code))
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading here means changes made on other screens, such as removing a favourite, show
        // when the user comes back.
        showFavorites()
    }

    private fun showFavorites() {
        list.adapter = StopAdapter(this, StopDatabase.favorites(this))
    }

    /** The entered text becomes the stop's description. */
    override fun onCodeEntered(code: String, text: String) {
        // code.toInt() throws NumberFormatException for text that is not an integer.
        StopDatabase.setDescription(this, code.toInt(), text)
        showFavorites()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
