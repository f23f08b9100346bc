# Sourced by run.sh and test.sh: installs what the desktop pieces need (Debian packages) where
# missing, then starts a private D-Bus session with an unlocked gnome-keyring, so the app's key
# vault (libsecret) is reachable. The keyring lives under $XDG_DATA_HOME, which the caller sets.
# Without a display, windows go to an Xvfb server whose display is printed.

need=()
for pair in dbus-launch:dbus-x11 gnome-keyring-daemon:gnome-keyring secret-tool:libsecret-tools Xvfb:xvfb xauth:xauth; do
    command -v "${pair%%:*}" >/dev/null 2>&1 || need+=("${pair#*:}")
done
[ -e /usr/lib/x86_64-linux-gnu/libsecret-1.so.0 ] || [ -e /usr/lib/aarch64-linux-gnu/libsecret-1.so.0 ] || need+=(libsecret-1-0)
if [ ${#need[@]} -gt 0 ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi

mkdir -p "$XDG_DATA_HOME" "$XDG_CACHE_HOME"
eval "$(dbus-launch --sh-syntax)"
export DBUS_SESSION_BUS_ADDRESS DBUS_SESSION_BUS_PID
# --unlock creates the login keyring on first use and unlocks it with this password.
eval "$(printf 'garvozo' | gnome-keyring-daemon --unlock --components=secrets --daemonize)"
keyring_pid="${GNOME_KEYRING_PID:-}"
xvfb_pid=
if [ -z "${DISPLAY:-}" ]; then
    display=99
    while [ -e "/tmp/.X11-unix/X$display" ]; do display=$((display + 1)); done
    Xvfb ":$display" -screen 0 1280x1024x24 -nolisten tcp >/dev/null 2>&1 &
    xvfb_pid=$!
    export DISPLAY=":$display"
    # Skiko's OpenGL try fails under Xvfb and can leave the JVM hanging in libGLX at exit: software from the start.
    export SKIKO_RENDER_API=SOFTWARE
    echo "no display: windows go to Xvfb on $DISPLAY"
    for _ in $(seq 50); do [ -e "/tmp/.X11-unix/X$display" ] && break; sleep 0.1; done
fi
# backend_pid: the backend stand-in that run.sh may start after this.
trap 'kill $xvfb_pid $keyring_pid "$DBUS_SESSION_BUS_PID" ${backend_pid:-} 2>/dev/null' EXIT
