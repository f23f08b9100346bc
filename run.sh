#!/usr/bin/env bash
# Starts Garvozo as a Linux desktop user would run it, with the stand-ins from stubs/: the
# capture daemon, and a D-Bus session with an unlocked gnome-keyring. The app's data stays under
# GARVOZO_HOME (default ./.garvozo-home). Under no display it runs under Xvfb.
set -euo pipefail
cd "$(dirname "$0")"
export GARVOZO_HOME="${GARVOZO_HOME:-$PWD/.garvozo-home}"
export XDG_DATA_HOME="$GARVOZO_HOME/data" XDG_CACHE_HOME="$GARVOZO_HOME/cache"
source ./desktop-session.sh

mvn -q -B install -DskipTests
mvn -q -B -pl 002_ai dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="002_ai/target/classes:$(cat 002_ai/target/classpath.txt)"
# Compose sets this property for packaged apps; here it points the capture library at the stand-in daemon.
java -Dcompose.application.resources.dir="$PWD/stubs" -cp "$cp" ai.garvozo.MainKt "$@"
