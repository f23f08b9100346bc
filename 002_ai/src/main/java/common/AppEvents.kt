package common

import kotlinx.coroutines.flow.MutableSharedFlow

/** The app-wide [AppEvent] stream: sign-out emits [AppEvent.Reset] here. */
object AppEvents {
    // The buffer lets tryEmit deliver from code that cannot suspend.
    val flow = MutableSharedFlow<AppEvent>(extraBufferCapacity = 8)
}
