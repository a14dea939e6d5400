/*
 * Dialog for editing a text tied to a given code. newInstance stores the code and description in
 * the arguments, and onCreateDialog shows the description in an EditText. OK sends the code and
 * the edited text to the hosting activity.
 */
package app.ui.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.fragment.app.DialogFragment

class CodeDialogFragment : DialogFragment() {

    companion object FACTORY {
        fun newInstance(code: String, description: String): CodeDialogFragment {
            // Arguments are kept across fragment recreation, so the dialog rebuilds from them
            // rather than from constructor state.
            return CodeDialogFragment().apply {
                arguments = Bundle().apply {
                    putString("CODE", code)
                    putString("DESCRIPTION", description)
                }
            }
        }
    }

    interface OnCodeListener {
        fun onCodeEntered(code: String, text: String)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val v = requireActivity().layoutInflater.inflate(R.layout.dialog_code, null)
        val editText = v.findViewById<EditText>(R.id.editText)
        // The !! throws if the fragment was created without a CODE argument, as happens when
        // newInstance is bypassed.
        val code = requireArguments().getString("CODE")!!
        editText.setText(requireArguments().getString("DESCRIPTION"))
        return AlertDialog.Builder(requireActivity())
            .setTitle(R.string.wallet_code)
            .setView(v)
            .setPositiveButton(resources.getString(R.string.wallet_dialog_ok)) { _, _ ->
                notifyCodeEntered(code, editText)
            }
            .setNegativeButton(resources.getString(R.string.wallet_dialog_cancel), null)
            .create()
    }

    /**
     * Nothing is delivered unless activity is an OnCodeListener.
     */
    private fun notifyCodeEntered(
        code: String,
        text: EditText
    ) {
        (activity as? OnCodeListener)?.onCodeEntered(code, text.text.toString())
    }
}
