package app.analytics

import ai.garvozo.auth.UserAccountDto
import java.io.File

/**
 * Makes a script in [dir] the capture daemon: it logs its arguments to `dir/args` (returned) and,
 * for a recording, its pid to `dir/pid`, then runs the stand-in, playing [wav] when given.
 */
internal fun useLoggingDaemon(dir: File, wav: File? = null): File {
    // The relative path is resolved from the working directory.
    val stub = File("../stubs/examplod").absoluteFile.normalize()
    val play = wav?.let { "export EXAMPLOD_WAV='$it'\n" }.orEmpty()
    File(dir, "examplod").apply {
        // exec keeps the shell's pid, so the pid written is the one of the running daemon.
        writeText("#!/bin/sh\necho \"\$@\" >> '$dir/args'\n[ \"\$1\" = record ] && echo \$\$ > '$dir/pid'\n${play}exec '$stub' \"\$@\"\n")
        setExecutable(true)
    }
    // The app looks for examplod in Compose's resources folder, which is set here to dir.
    System.setProperty("compose.application.resources.dir", dir.path)
    return File(dir, "args")
}

/** An account on [plan]: 50 of 1000 credits, streaming at 20 a minute, [streamMinutes] of it left. */
internal fun user(plan: Plan, status: AccountStatus = AccountStatus.ACTIVE, streamMinutes: Int = 7) = UserAccountDto(
    "u", "u@example.com", plan, status = status, credits = UserAccountDto.Credits(50, 1000),
    featureCosts = listOf(UserAccountDto.FeatureCost("STREAM_PER_MINUTE", 20)), estimates = UserAccountDto.Estimates(streamMinutes),
)
