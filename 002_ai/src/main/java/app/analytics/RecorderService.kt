package app.analytics

/**
 * Background work of a recorder scope, created with the scope: it loads the daemon's devices
 * for the recorder.
 */
class RecorderService(recorder: RecorderViewModel) {
    init {
        recorder.refreshDevices()
    }
}
