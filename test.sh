#!/usr/bin/env bash
# Builds everything and runs every test, inside the same desktop session as run.sh (D-Bus,
# unlocked gnome-keyring, Xvfb without a display), with the app's folders in a temporary home.
set -euo pipefail
cd "$(dirname "$0")"
home="$(mktemp -d)"
export XDG_DATA_HOME="$home/data" XDG_CACHE_HOME="$home/cache"
source ./desktop-session.sh
mvn -B install -Dtest.home="$home/home" "$@"
