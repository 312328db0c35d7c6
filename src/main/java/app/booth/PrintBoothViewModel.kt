package app.booth

import androidx.lifecycle.ViewModel

/** Holds the print option chosen in the booth. */
class PrintBoothViewModel : ViewModel() {
    var selection: BoothOption? = null
}
