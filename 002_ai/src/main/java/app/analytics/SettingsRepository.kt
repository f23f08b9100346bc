/*
 * Keeps the user's settings and two cached lists in one Preferences DataStore file under the app
 * data directory, and exposes each value as a Flow that supplies a default when the key is unset.
 * Every public flow is built from dataStore.data by a private extension that maps the whole
 * Preferences snapshot to one typed value. Each suspend setter runs one DataStore edit, which
 * commits that single key atomically. Workspaces and languages are stored as JSON strings and
 * decoded again on every emission. A separate method runs the capture binary's preflight check on
 * the IO dispatcher.
 */
package app.analytics

import ai.garvozo.WorkspaceDto
import ai.garvozo.data.repository.SupportedLanguage
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.core.okio.OkioStorage
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import capture.DataDirLocator
import capture.ExecutableLocator
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath

/**
 * hostContext is used only to build the PreferencesSerializer that reads and writes the settings
 * file.
 */
class SettingsRepository(private val hostContext: AppContext) {

    /**
     * The DataStore is created when the repository is constructed, and DataStore expects one
     * active instance per file. Keep one SettingsRepository per process. A second repository would
     * open a second store on the same file. If the file cannot be parsed, the handler replaces its
     * contents with empty preferences, so every flow falls back to its default.
     */
    private val dataStore: DataStore<Preferences> = DataStoreFactory.create(
        storage = OkioStorage(
            fileSystem = FileSystem.SYSTEM,
            serializer = PreferencesSerializer(hostContext),
            producePath = { defaultDataStorePath() }
        ),
        corruptionHandler = ReplaceFileCorruptionHandler { createEmptyPreferences() }
    )

    /**
     * The string names are the identifiers stored in the file. Renaming one leaves the value saved
     * under the old name unreachable, and every flow for it then reports its default.
     */
    private object PreferenceKeys {
        val dontShowAudioWarningKey = booleanPreferencesKey("dont_show_audio_warning")
        val dontShowMacDndWarningKey = booleanPreferencesKey("dont_show_mac_dnd_warning")
        val recordingConsentKey = booleanPreferencesKey("recording_consent_dont_ask_again")
        val onboardingCompletedKey = booleanPreferencesKey("onboarding_completed")
        val keywordNotificationsKey = booleanPreferencesKey("keyword_notifications_enabled")
        val keywordSoundKey = booleanPreferencesKey("keyword_sound_enabled")
        val contextSummaryLanguageKey = stringPreferencesKey("context_summary_language")
        val finalSummaryLanguageKey = stringPreferencesKey("final_summary_language")
        val localProcessingKey = booleanPreferencesKey("local_processing_enabled")
        val selectedWhisperModelKey = stringPreferencesKey("selected_whisper_model")
        val telemetryEnabledKey = booleanPreferencesKey("telemetry_enabled")
        val activeWorkspaceIdKey = stringPreferencesKey("active_workspace_id")
        val workspacesCacheJsonKey = stringPreferencesKey("workspaces_cache_json")
        val lastUpdateCheckKey = longPreferencesKey("last_update_check_at")
        val dismissedUpdateVersionKey = stringPreferencesKey("dismissed_update_version")
        val guestFirstOpenTrackedKey = booleanPreferencesKey("guest_first_open_tracked")
        val languagesCacheJsonKey = stringPreferencesKey("languages_cache_json")
        val autoSendRecordingsKey = booleanPreferencesKey("auto_send_recordings")
        val completedToursKey = stringSetPreferencesKey("completed_tours")
    }

    /**
     * ignoreUnknownKeys lets a cached list still decode when its JSON has fields the DTO no longer
     * declares. isLenient also accepts loosely formatted JSON.
     */
    private val json = Json(builderAction = { configureJson(this) })

    /**
     * These flows are cold maps over dataStore.data, which emits after any key changes. A
     * collector can therefore receive the same value several times in a row.
     */
    val dontShowAudioWarningFlow: Flow<Boolean> = dataStore.data.dontShowAudioWarningFlow()
    val dontShowMacDndWarningFlow: Flow<Boolean> = dataStore.data.dontShowMacDndWarningFlow()
    val recordingConsentFlow: Flow<Boolean> = dataStore.data.recordingConsentFlow()
    val onboardingCompletedFlow: Flow<Boolean> = dataStore.data.onboardingCompletedFlow()

    val keywordNotificationsFlow: Flow<Boolean> = dataStore.data.keywordNotificationsFlow()
    val keywordSoundFlow: Flow<Boolean> = dataStore.data.keywordSoundFlow()
    val localProcessingFlow: Flow<Boolean> = dataStore.data.localProcessingFlow()

    val contextSummaryLanguageFlow: Flow<String> = dataStore.data.contextSummaryLanguageFlow()
    val finalSummaryLanguageFlow: Flow<String> = dataStore.data.finalSummaryLanguageFlow()

    val localProcessingEnabledFlow: Flow<Boolean> = dataStore.data.localProcessingEnabledFlow()

    val selectedWhisperModelFlow: Flow<String?> = dataStore.data.selectedWhisperModelFlow(json)

    val activeWorkspaceIdFlow: Flow<String?> = dataStore.data.activeWorkspaceIdFlow()

    val workspacesFlow: Flow<List<WorkspaceDto>> = dataStore.data.workspacesFlow(json)

    val languagesFlow: Flow<List<SupportedLanguage>> = dataStore.data.languagesFlow(json)

    val lastUpdateCheckFlow: Flow<Long> = dataStore.data.lastUpdateCheckFlow()

    val guestFirstOpenTrackedFlow: Flow<Boolean> = dataStore.data.guestFirstOpenTrackedFlow()

    val autoSendRecordingsFlow: Flow<Boolean> = dataStore.data.autoSendRecordingsFlow()

    val dismissedUpdateVersionFlow: Flow<String?> = dataStore.data.dismissedUpdateVersionFlow()

    val completedToursFlow: Flow<Set<String>> = dataStore.data.completedToursFlow()

    /** Crash reports and analytics are sent only while this is true; on until the user turns it off. */
    val telemetryEnabledFlow: Flow<Boolean> = dataStore.data.telemetryEnabledFlow()

    suspend fun setDontShowAudioWarning(value: Boolean) {
        dataStore.edit {
            it[PreferenceKeys.dontShowAudioWarningKey] = value
        }
    }

    suspend fun setDontShowMacDndWarning(value: Boolean) {
        dataStore.edit {
            it[PreferenceKeys.dontShowMacDndWarningKey] = value
        }
    }

    suspend fun setRecordingConsent(value: Boolean) {
        dataStore.edit {
            it[PreferenceKeys.recordingConsentKey] = value
        }
    }

    suspend fun setOnboardingCompleted(value: Boolean) {
        dataStore.edit {
            it[PreferenceKeys.onboardingCompletedKey] = value
        }
    }

    suspend fun setKeywordNotifications(value: Boolean) {
        dataStore.edit {
            it[PreferenceKeys.keywordNotificationsKey] = value
        }
    }

    suspend fun setKeywordSound(value: Boolean) {
        dataStore.edit {
            it[PreferenceKeys.keywordSoundKey] = value
        }
    }

    suspend fun setLocalProcessing(value: Boolean) {
        dataStore.edit {
            it[PreferenceKeys.localProcessingKey] = value
        }
    }

    suspend fun setContextSummaryLanguage(value: String) {
        dataStore.edit {
            it[PreferenceKeys.contextSummaryLanguageKey] = value
        }
    }

    /**
     * A null or blank value removes the key instead of storing it, so selectedWhisperModelFlow
     * then emits null. For example, both "" and "  " clear the selection.
     */
    suspend fun setSelectedWhisperModel(value: String?) {
        dataStore.edit { prefs ->
            if (value.isNullOrBlank()) {
                prefs.remove(PreferenceKeys.selectedWhisperModelKey)
            } else {
                prefs[PreferenceKeys.selectedWhisperModelKey] = value
            }
        }
    }

    suspend fun setAutoSendRecordings(value: Boolean) {
        dataStore.edit {
            it[PreferenceKeys.autoSendRecordingsKey] = value
        }
    }

    /**
     * Same rule as the model setter: null or blank removes the key, and activeWorkspaceIdFlow
     * emits null afterwards.
     */
    suspend fun setActiveWorkspaceId(value: String?) {
        dataStore.edit { prefs ->
            if (value.isNullOrBlank()) {
                prefs.remove(PreferenceKeys.activeWorkspaceIdKey)
            } else {
                prefs[PreferenceKeys.activeWorkspaceIdKey] = value
            }
        }
    }

    suspend fun setFinalSummaryLanguage(value: String) {
        dataStore.edit {
            it[PreferenceKeys.finalSummaryLanguageKey] = value
        }
    }

    /**
     * The value is stored exactly as given. lastUpdateCheckFlow reports 0L until this has been
     * called once.
     */
    suspend fun setLastUpdateCheck(value: Long) {
        dataStore.edit {
            it[PreferenceKeys.lastUpdateCheckKey] = value
        }
    }

    suspend fun setGuestFirstOpenTracked(value: Boolean) {
        dataStore.edit {
            it[PreferenceKeys.guestFirstOpenTrackedKey] = value
        }
    }

    /**
     * Removing the key makes workspacesFlow emit an empty list, the same result as a cache that
     * fails to decode.
     */
    suspend fun clearWorkspaces() {
        dataStore.edit { prefs ->
            prefs.remove(PreferenceKeys.workspacesCacheJsonKey)
        }
    }

    suspend fun clearLanguages() {
        dataStore.edit { prefs ->
            prefs.remove(PreferenceKeys.languagesCacheJsonKey)
        }
    }

    /**
     * The whole list is encoded into one JSON string that replaces the previous cache. Workspaces
     * are never merged. Passing an empty list stores "[]".
     */
    suspend fun setWorkspaces(workspaces: List<WorkspaceDto>) {
        dataStore.edit { prefs ->
            prefs[PreferenceKeys.workspacesCacheJsonKey] =
                json.encodeToString(ListSerializer(WorkspaceDto.serializer()), workspaces)
        }
    }

    /**
     * Same approach as setWorkspaces: the full language list is written as one JSON string under
     * its own key.
     */
    suspend fun setLanguages(languages: List<SupportedLanguage>) {
        dataStore.edit { prefs ->
            prefs[PreferenceKeys.languagesCacheJsonKey] =
                json.encodeToString(ListSerializer(SupportedLanguage.serializer()), languages)
        }
    }

    /**
     * Null or blank removes the key, so dismissedUpdateVersionFlow emits null and no version
     * counts as dismissed.
     */
    suspend fun setDismissedUpdateVersion(value: String?) {
        dataStore.edit { prefs ->
            if (value.isNullOrBlank()) {
                prefs.remove(PreferenceKeys.dismissedUpdateVersionKey)
            } else {
                prefs[PreferenceKeys.dismissedUpdateVersionKey] = value
            }
        }
    }

    /**
     * The read and the write happen inside one edit, and DataStore runs edits one after another.
     * Two concurrent calls therefore both keep their tour. Adding a name already in the set
     * changes nothing: {"a"} plus "b" gives {"a","b"}, while {"a"} plus "a" stays {"a"}.
     */
    suspend fun addCompletedTour(value: String) {
        dataStore.edit { prefs ->
            val current = prefs[PreferenceKeys.completedToursKey] ?: emptySet()
            prefs[PreferenceKeys.completedToursKey] = current + value
        }
    }

    suspend fun setTelemetryEnabled(value: Boolean) {
        dataStore.edit {
            it[PreferenceKeys.telemetryEnabledKey] = value
        }
    }

    /**
     * Runs the capture daemon's own start-up check (`preflight`) and maps a failure to the kind of
     * warning the window shows; null when the check passes.
     */
    suspend fun checkPreflight(): PreflightWarning? = withContext(Dispatchers.IO) {
        // The binary's folder is DataDirLocator.locate() when that returns a directory, otherwise
        // "bin" under AppDirectories.dataDir(). ExecutableLocator.binaryName() supplies the file
        // name.
        val binary = File(DataDirLocator.locate() ?: File(AppDirectories.dataDir(), "bin"), ExecutableLocator.binaryName())
        val result = runCatching {
            val process = ProcessBuilder(binary.absolutePath, "preflight").start()
            // Closing stdin gives the child end-of-input at once, so a read from stdin cannot
            // leave it waiting for data that will never come.
            process.outputStream.close()
            // stderr is read to the end before waitFor, so a child that writes a lot to stderr is
            // not blocked on a full pipe while this thread waits for it to exit.
            val stderr = process.errorStream.bufferedReader().use { it.readText() }.trim()
            process.waitFor() to stderr
        }
        // Any exception from starting, reading or waiting becomes status -1 with the exception
        // message. For example, a missing binary makes start() throw, so the result is
        // preflightWarning(-1, message). Otherwise the real exit code and the trimmed stderr are
        // passed on.
        val (status, stderr) = result.getOrElse { e -> return@withContext preflightWarning(-1, e.message.orEmpty()) }
        preflightWarning(status, stderr)
    }

    /**
     * No older layout of this settings file is known, so there is nothing to migrate yet: every key
     * still has the name and type it was first written with.
     */
    suspend fun migrate() {}

    /**
     * The default applies only when the key is absent. A stored false is returned as false even
     * where the default is true.
     */
    private fun Flow<Preferences>.flag(key: Preferences.Key<Boolean>, default: Boolean = false): Flow<Boolean> =
        map { it[key] ?: default }

    private fun Flow<Preferences>.dontShowAudioWarningFlow() = flag(PreferenceKeys.dontShowAudioWarningKey)
    private fun Flow<Preferences>.dontShowMacDndWarningFlow() = flag(PreferenceKeys.dontShowMacDndWarningKey)
    private fun Flow<Preferences>.recordingConsentFlow() = flag(PreferenceKeys.recordingConsentKey)
    private fun Flow<Preferences>.onboardingCompletedFlow() = flag(PreferenceKeys.onboardingCompletedKey)
    /**
     * Keyword notifications and keyword sound are on until they are explicitly set to false.
     */
    private fun Flow<Preferences>.keywordNotificationsFlow() = flag(PreferenceKeys.keywordNotificationsKey, default = true)
    private fun Flow<Preferences>.keywordSoundFlow() = flag(PreferenceKeys.keywordSoundKey, default = true)
    private fun Flow<Preferences>.localProcessingFlow() = flag(PreferenceKeys.localProcessingKey)
    /**
     * This reads the same key as localProcessingFlow, so the two public flows always carry the
     * same value.
     */
    private fun Flow<Preferences>.localProcessingEnabledFlow() = flag(PreferenceKeys.localProcessingKey)
    private fun Flow<Preferences>.guestFirstOpenTrackedFlow() = flag(PreferenceKeys.guestFirstOpenTrackedKey)
    private fun Flow<Preferences>.autoSendRecordingsFlow() = flag(PreferenceKeys.autoSendRecordingsKey)
    /**
     * Telemetry defaults to true, matching the doc on telemetryEnabledFlow: an unset key means
     * enabled.
     */
    private fun Flow<Preferences>.telemetryEnabledFlow() = flag(PreferenceKeys.telemetryEnabledKey, default = true)

    // An unset summary language means "the language that was spoken".
    private fun Flow<Preferences>.contextSummaryLanguageFlow() = map { it[PreferenceKeys.contextSummaryLanguageKey] ?: "auto" }
    /**
     * The final summary language uses its own key but the same "auto" default. Setting the context
     * language does not change it.
     */
    private fun Flow<Preferences>.finalSummaryLanguageFlow() = map { it[PreferenceKeys.finalSummaryLanguageKey] ?: "auto" }

    @Suppress("UNUSED_PARAMETER")
    private fun Flow<Preferences>.selectedWhisperModelFlow(json: Json) = map { it[PreferenceKeys.selectedWhisperModelKey] }
    private fun Flow<Preferences>.activeWorkspaceIdFlow() = map { it[PreferenceKeys.activeWorkspaceIdKey] }
    /**
     * 0L stands for "never checked", so any comparison with a later time treats the check as
     * overdue.
     */
    private fun Flow<Preferences>.lastUpdateCheckFlow() = map { it[PreferenceKeys.lastUpdateCheckKey] ?: 0L }
    private fun Flow<Preferences>.dismissedUpdateVersionFlow() = map { it[PreferenceKeys.dismissedUpdateVersionKey] }
    /**
     * An absent set reads as empty, and addCompletedTour builds on that same empty set.
     */
    private fun Flow<Preferences>.completedToursFlow() = map { it[PreferenceKeys.completedToursKey] ?: emptySet() }

    // A cache that no longer decodes reads as empty, so the next fetch rewrites it.
    private fun Flow<Preferences>.workspacesFlow(json: Json) = map { prefs ->
        prefs[PreferenceKeys.workspacesCacheJsonKey]?.let {
            // runCatching turns any decoding exception into null, and the elvis operator then
            // returns an empty list. A stored "[{" therefore reads as emptyList() rather than
            // failing the flow.
            runCatching { json.decodeFromString(ListSerializer(WorkspaceDto.serializer()), it) }.getOrNull()
        } ?: emptyList()
    }

    /**
     * Decoding works as in workspacesFlow: an absent or undecodable language cache emits an empty
     * list.
     */
    private fun Flow<Preferences>.languagesFlow(json: Json) = map { prefs ->
        prefs[PreferenceKeys.languagesCacheJsonKey]?.let {
            runCatching { json.decodeFromString(ListSerializer(SupportedLanguage.serializer()), it) }.getOrNull()
        } ?: emptyList()
    }

    /**
     * Both flags apply to every decode in this class, and to encoding through the same Json
     * instance.
     */
    private fun configureJson(json: JsonBuilder) {
        json.ignoreUnknownKeys = true
        json.isLenient = true
    }

    /**
     * The file name is fixed. Changing it would make the app start from an empty settings file and
     * leave the old file unread.
     */
    private fun defaultDataStorePath(): Path {
        val dataDir = AppDirectories.dataDir()
        return File(dataDir, "settings.preferences_pb").toOkioPath()
    }

    // A corrupt settings file is replaced with empty preferences.
    private fun createEmptyPreferences(): Preferences = emptyPreferences()
}
