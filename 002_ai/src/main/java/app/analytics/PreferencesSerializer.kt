package app.analytics

import androidx.datastore.core.okio.OkioSerializer
import androidx.datastore.preferences.core.Preferences

/** The preferences file format of DataStore, created for the app's [AppContext]. */
@Suppress("UNUSED_PARAMETER")
class PreferencesSerializer(hostContext: AppContext) :
    OkioSerializer<Preferences> by androidx.datastore.preferences.core.PreferencesSerializer
