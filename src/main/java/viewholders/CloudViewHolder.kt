package viewholders

import android.widget.EditText
import android.widget.TextView

/**
 * Holds the text and edit views of a cloud element.
 */
class CloudViewHolder {
    var mTextView: TextView? = null
    var mEditView: EditText? = null
}
