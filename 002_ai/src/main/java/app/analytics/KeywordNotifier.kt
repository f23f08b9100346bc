package app.analytics

import ai.garvozo.util.PortalNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Posts the home screen's keyword-hit notifications while keyword notifications are on; each
 * post runs on [scope] and is not awaited.
 */
class KeywordNotifier(private val settings: SettingsRepository, private val scope: CoroutineScope) {
    fun post(title: String, body: String) {
        scope.launch(Dispatchers.IO) {
            if (settings.keywordNotificationsFlow.first()) PortalNotification.send(title, body, urgent = false)
        }
    }
}
