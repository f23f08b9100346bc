/*
 * Shows a modal sign-in dialog whose state comes from an AuthViewModel created for this
 * composition only. Every control sends an AuthIntent, and the collected UI state redraws the
 * email field, the one-time-code section and the provider buttons. The dialog closes itself when
 * the view model emits NavigateHome. Cancelling, whether by the Cancel button or by dismissing the
 * dialog, first sends Cancel and then calls onClose.
 */
package app.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

/**
 * The login screen, over the home screen: a code sent by email, or a provider through the
 * browser. It closes through [onClose] once [AuthViewModel] sends [AuthEvent.NavigateHome], or
 * when cancelled.
 */
@Composable
fun LoginScreen(onClose: () -> Unit) {
    val repository = koinInject<AuthRepository>()
    // The screen's scope, so the countdown and a pending sign-in end when the screen closes.
    val scope = rememberCoroutineScope()
    // remember keeps one view model across recompositions; without it each recomposition would
    // build a new one with empty state and lose the pending code.
    val viewModel = remember { AuthViewModel(repository, scope) }
    val state by viewModel.uiState.collectAsState()
    val otp = state.otp
    val send = { intent: AuthIntent -> viewModel.onIntent(intent) }
    // Keyed on the view model, so the collector starts once and ends when the dialog leaves the
    // composition; any event other than NavigateHome is ignored here.
    LaunchedEffect(viewModel) {
        viewModel.eventFlow.collect { if (it == AuthEvent.NavigateHome) onClose() }
    }
    // Cancel reaches the view model before onClose removes the screen and with it the scope that
    // the view model's work runs on.
    val cancel = {
        send(AuthIntent.Cancel)
        onClose()
    }
    // Clicking outside or pressing Escape goes through the same cancel path as the Cancel button.
    Dialog(onDismissRequest = cancel) {
        Surface(shape = RoundedCornerShape(12.dp)) {
            Column(Modifier.width(380.dp).padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Sign in", style = MaterialTheme.typography.titleLarge)
                OutlinedTextField(
                    state.userEmail,
                    { send(AuthIntent.SetEmail(it)) },
                    label = { Text("Email") },
                    singleLine = true,
                    enabled = !otp.otpSent,
                )
                // The form's own error; it is kept apart from the code step's error shown below
                // the code field.
                ErrorText(state.error)
                // Before a code is sent only Send code shows; once otpSent is true, the code
                // field, Verify and Resend replace it and the email field is locked.
                if (!otp.otpSent) {
                    Button(onClick = { send(AuthIntent.SendCode) }, enabled = !otp.isSending) { Text("Send code") }
                } else {
                    OutlinedTextField(
                        otp.code,
                        { send(AuthIntent.SetCode(it)) },
                        label = { Text("Code sent to ${otp.email}") },
                        singleLine = true,
                    )
                    ErrorText(otp.error)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { send(AuthIntent.VerifyCode) }, enabled = !otp.isVerifying) { Text("Verify") }
                        // Enabled only when the countdown is at zero and no send is in flight: at
                        // secondsRemaining 30 it reads "Resend in 30s" and is disabled; at 0 it
                        // reads "Resend code".
                        TextButton(onClick = { send(AuthIntent.ResendCode) }, enabled = otp.secondsRemaining == 0 && !otp.isSending) {
                            Text(if (otp.secondsRemaining > 0) "Resend in ${otp.secondsRemaining}s" else "Resend code")
                        }
                    }
                }
                Text("Or continue with", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row {
                    TextButton(onClick = { send(AuthIntent.GoogleSignIn) }) { Text("Google") }
                    TextButton(onClick = { send(AuthIntent.AppleSignIn) }) { Text("Apple") }
                    TextButton(onClick = { send(AuthIntent.MicrosoftSignIn) }) { Text("Microsoft") }
                }
                // isLoading covers a provider sign-in waiting on the browser.
                if (state.isLoading) Text("Finish signing in in your browser…")
                TextButton(onClick = cancel) { Text("Cancel") }
            }
        }
    }
}

/**
 * A null error draws nothing, so no empty line takes space in the column.
 */
@Composable
private fun ErrorText(error: StringResource?) {
    if (error != null) Text(stringResource(error), color = MaterialTheme.colorScheme.error)
}
