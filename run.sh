#!/usr/bin/env bash
# Starts Garvozo as a Linux desktop user would run it, with the stand-ins from stubs/: the
# capture daemon, the backend and the browser, and a D-Bus session with an unlocked gnome-keyring. The app's data stays under
# GARVOZO_HOME (default ./.garvozo-home). Under no display it runs under Xvfb.
set -euo pipefail
cd "$(dirname "$0")"
export GARVOZO_HOME="${GARVOZO_HOME:-$PWD/.garvozo-home}"
export XDG_DATA_HOME="$GARVOZO_HOME/data" XDG_CACHE_HOME="$GARVOZO_HOME/cache"
source ./desktop-session.sh

mvn -q -B install -DskipTests
mvn -q -B -pl 002_ai dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
# The backend stand-in on a free port, unless GARVOZO_API_URL names a backend; what it prints
# (its port, then the sign-in codes it "mails") goes to backend.log. The exit trap stops it.
if [ -z "${GARVOZO_API_URL:-}" ]; then
    mvn -q -B -pl stubs dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
    log="$GARVOZO_HOME/backend.log"
    # Emptied before the start, so the wait below never reads an earlier run's port.
    : >"$log"
    java -cp "stubs/target/classes:$(cat stubs/target/classpath.txt)" stub.BackendStubKt --port 0 >"$log" 2>/dev/null &
    backend_pid=$!
    for _ in $(seq 300); do [ -s "$log" ] && break; sleep 0.2; done
    [ -s "$log" ] || { echo "the backend stand-in did not start" >&2; exit 1; }
    export GARVOZO_API_URL="http://127.0.0.1:$(head -1 "$log")"
    echo "backend stand-in at $GARVOZO_API_URL; sign-in codes are mailed to $log"
fi
# The browser stand-in (xdg-open) first on PATH: OAuth pages are fetched, not shown.
export PATH="$PWD/stubs:$PATH"
cp="002_ai/target/classes:$(cat 002_ai/target/classpath.txt)"
# Compose sets this property for packaged apps; here it points the capture library at the stand-in daemon.
java -Dcompose.application.resources.dir="$PWD/stubs" -cp "$cp" ai.garvozo.MainKt "$@"
