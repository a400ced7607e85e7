#!/usr/bin/env bash
# The app's servers on this machine: prosody (XMPP, stubs/xmpp) and the REST stand-in (stubs/rest).
#   scripts/servers.sh [start]   install prosody if missing, write the /etc/hosts entries if missing,
#                                start both servers unless already running, wait for their ports
#   scripts/servers.sh stop      stop both (only the processes started by this script)
#   scripts/servers.sh status
# The third-party media search APIs (stubs/rest/media.py) and the wallpaper host (stubs/rest/wallpapers.py)
# are served by the REST stand-in on 443.
# Data and logs: target/servers/ (or $SERVERS_DIR). Ports: XMPP c2s 5222 (STARTTLS),
# API 443 (https://api.messenger.example/), update host 8443 (override: API_PORT, UPDATE_PORT).
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
OUT=${SERVERS_DIR:-$ROOT/target/servers}
API_PORT=${API_PORT:-443}
UPDATE_PORT=${UPDATE_PORT:-8443}
XMPP_PORT=5222
# The app's default base URL (CoreService.DEFAULT_API_BASE_URL); another API_PORT needs the
# setting api_base_url (or -Dbrivirio.api_base_url) set to this value.
API_URL=https://api.messenger.example$([ "$API_PORT" = 443 ] || echo ":$API_PORT")/
HOSTS="messenger.example chat.messenger.example pubsub.messenger.example update.messenger.example api.messenger.example
       api.giphy.com www.googleapis.com coub.com www.freesound.org storage.wallpapers.example"
PROSODY_CFG=$ROOT/stubs/xmpp/prosody.cfg.lua
export STUBS_DIR=$ROOT/stubs DATA_DIR=$OUT/prosody

running() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

wait_port() {
    local port=$1 name=$2 log=$3 i
    for i in $(seq 1 60); do
        port_open "$port" && return 0
        sleep 0.5
    done
    echo "$name did not open port $port; see $log" >&2
    tail -n 20 "$log" >&2 || true
    return 1
}

stop_one() {
    local pidfile=$1 name=$2 i
    if running "$pidfile"; then
        kill "$(cat "$pidfile")"
        for i in $(seq 1 20); do running "$pidfile" || break; sleep 0.25; done
        running "$pidfile" && kill -9 "$(cat "$pidfile")" 2>/dev/null || true
        echo "$name stopped"
    fi
    rm -f "$pidfile"
}

case "${1:-start}" in
stop)
    stop_one "$OUT/rest.pid" "REST stand-in"
    stop_one "$OUT/prosody.pid" "prosody"
    exit 0
    ;;
status)
    running "$OUT/prosody.pid" && echo "prosody running (pid $(cat "$OUT/prosody.pid"))" || echo "prosody not running"
    running "$OUT/rest.pid" && echo "REST stand-in running (pid $(cat "$OUT/rest.pid"))" || echo "REST stand-in not running"
    exit 0
    ;;
start) ;;
*) echo "usage: $0 [start|stop|status]" >&2; exit 2 ;;
esac

if ! command -v prosody >/dev/null 2>&1; then
    echo "installing prosody"
    SUDO=; [ "$(id -u)" -eq 0 ] || SUDO=sudo
    $SUDO apt-get update -q
    DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q prosody
    # The packaged service is not used; only this script's instance with the stubs config runs.
    if command -v systemctl >/dev/null 2>&1; then $SUDO systemctl disable --now prosody >/dev/null 2>&1 || true; fi
    [ -x /etc/init.d/prosody ] && { $SUDO /etc/init.d/prosody stop >/dev/null 2>&1 || true; }
fi

missing=
for h in $HOSTS; do
    grep -qE "^[[:space:]]*127\.0\.0\.1([[:space:]].*)?[[:space:]]$h([[:space:]]|$)" /etc/hosts || missing="$missing $h"
done
if [ -n "$missing" ]; then
    echo "adding to /etc/hosts: 127.0.0.1$missing"
    if [ -w /etc/hosts ]; then
        echo "127.0.0.1$missing" >> /etc/hosts
    else
        echo "127.0.0.1$missing" | sudo tee -a /etc/hosts >/dev/null
    fi
fi

mkdir -p "$OUT/prosody" "$OUT/rest"
SUDO_STOP=; [ "$(id -u)" -eq 0 ] || SUDO_STOP=sudo

if ! running "$OUT/prosody.pid" && port_open $XMPP_PORT && [ -x /etc/init.d/prosody ]; then
    # the packaged service, started by its install, holds the port
    $SUDO_STOP /etc/init.d/prosody stop >/dev/null 2>&1 || true
    sleep 1
fi

if running "$OUT/prosody.pid"; then
    echo "prosody already running (pid $(cat "$OUT/prosody.pid"))"
elif port_open $XMPP_PORT; then
    echo "port $XMPP_PORT is already taken by another process; not starting prosody" >&2
    exit 1
else
    nohup prosody --config "$PROSODY_CFG" -F >>"$OUT/prosody.log" 2>&1 </dev/null &
    echo $! >"$OUT/prosody.pid"
    wait_port $XMPP_PORT prosody "$OUT/prosody.log"
fi

if running "$OUT/rest.pid"; then
    echo "REST stand-in already running (pid $(cat "$OUT/rest.pid"))"
elif port_open "$API_PORT"; then
    echo "port $API_PORT is already taken by another process; not starting the REST stand-in" >&2
    exit 1
else
    nohup python3 -u "$ROOT/stubs/rest/server.py" --data "$OUT/rest" --port "$API_PORT" \
        --update-port "$UPDATE_PORT" --prosody-config "$PROSODY_CFG" --public-url "$API_URL" \
        >>"$OUT/rest.log" 2>&1 </dev/null &
    echo $! >"$OUT/rest.pid"
    wait_port "$API_PORT" "REST stand-in" "$OUT/rest.log"
    wait_port "$UPDATE_PORT" "REST stand-in (update host)" "$OUT/rest.log"
fi

echo "servers up:"
echo "  XMPP   messenger.example c2s 127.0.0.1:$XMPP_PORT (STARTTLS), pubsub.messenger.example"
echo "         log $OUT/prosody.log, data $OUT/prosody"
echo "  REST   $API_URL and https://update.messenger.example:$UPDATE_PORT/"
echo "         log $OUT/rest.log (SMS codes are printed there), data $OUT/rest"
echo "  stop:  scripts/servers.sh stop"
