package app.analytics

import ai.garvozo.feature.history.data.HistoryRepository
import ai.garvozo.feature.record.upload.SystemAudioUploadQueue
import capture.AudioBackend
import capture.AudioCapturer
import kotlinx.coroutines.flow.merge
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/** The app's Koin graph. */
object AppModules {
    /** The scope of one recorder: the guest's, or a signed-in account's. */
    val sessionScope = named("session")

    /**
     * Each single is one instance for the whole app, and its get() arguments are resolved by type
     * from this module.
     */
    val koinModules: List<Module> = listOf(
        module {
            single { AppContext() }
            single { SettingsRepository(get()) }
            single<AudioBackend> { AudioCapturer() }
            single { BackendClient() }
            single { AccountRepository(getKoin(), get()) }
            single { AuthRepository(get(), get()) }
            single { SessionRepository(getKoin()) }
            single { JobRepository(get()) }
            single { AppStateHolder(get(), get()) }
            single { SystemAudioUploadQueue(get(), get()) }
            single { UploadScheduler(get(), get()) }
            // Built when Koin starts, not on first use, so history refreshes on account and job
            // changes from launch on.
            single(createdAtStart = true) {
                HistoryRepository(get(), refreshOn = merge(get<AccountRepository>().state, get<JobRepository>().jobs))
            }
            // Scoped instances are created once per session scope and dropped with it, so each
            // recorder gets its own view model and service.
            scope(sessionScope) {
                scoped { RecordingSession(get(), get(), get()) }
                scoped { SessionController() }
                scoped {
                    val account = get<AccountRepository>()
                    // The account refresh is passed as a function reference, so the view model can
                    // trigger it without holding AccountRepository.
                    RecorderViewModel(get(), get(), get(), get(), get(), account.userAccount, get<SettingsRepository>().activeWorkspaceIdFlow, account::refreshAccount)
                }
                scoped { RecorderService(get()) }
            }
        },
    )
}
