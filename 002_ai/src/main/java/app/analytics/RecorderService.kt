package app.analytics

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Background work of a recorder scope, created with the scope: it loads the daemon's devices
 * for the recorder.
 */
class RecorderService(recorder: RecorderViewModel) {
    init {
        // Listing runs the daemon, so it stays off the UI thread that creates this service.
        recorder.viewModelScope.launch(Dispatchers.IO) { recorder.refreshDevices() }
    }
}
