package app.analytics

import ai.garvozo.feature.history.data.HistoryRepository
import ai.garvozo.feature.record.upload.SystemAudioUploadQueue
import capture.AudioBackend
import capture.AudioCapturer
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/** The app's Koin graph. */
object AppModules {
    /** The scope of one recorder: the guest's, or a signed-in account's. */
    val sessionScope = named("session")

    val koinModules: List<Module> = listOf(
        module {
            single { AppContext() }
            single { SettingsRepository(get()) }
            single<AudioBackend> { AudioCapturer() }
            single { BackendClient() }
            single { RecordingRepository(getKoin(), get()) }
            single { AuthRepository(get(), get()) }
            single { SessionRepository(getKoin()) }
            single { JobRepository() }
            single { AppStateHolder(get(), get()) }
            single { SystemAudioUploadQueue() }
            single { UploadScheduler(get(), get()) }
            single(createdAtStart = true) { HistoryRepository() }
            scope(sessionScope) {
                scoped { RecordingSession(get()) }
                scoped { SessionController() }
                scoped { RecorderViewModel(get(), get()) }
                scoped { RecorderService(get()) }
            }
        },
    )
}
