#!/bin/bash
# Starts the hosts the messenger talks to, on this machine, for runs and tests:
#   - Prosody (XMPP, config hosts/prosody/prosody.cfg.lua), direct TLS on 5223, with the test
#     accounts of stubs/backend/users.json registered on it;
#   - the REST replacement (stubs/backend/server.py) on port 8780;
#   - s3rver (the S3 host, hosts/s3, `npm ci --prefix hosts/s3` installs it) on port 4568, with the
#     code's bucket example-media-bucket.
# Idempotent: what already runs is left running. Backgrounded; returns once both answer.
# Then point the app at them with the one setting: -Drallavik.host=127.0.0.1 (or RALLAVIK_HOST).
# Needs: python3, openssl, prosody (apt-get install -y prosody), node + npm (s3rver).
# `hosts/start.sh stop` stops them all.
# Env: RALLAVIK_RUN (run folder, default /tmp/rallavik-hosts), RALLAVIK_BIND (default 127.0.0.1).
set -e
HERE="$(cd "$(dirname "$0")" && pwd)"
ROOT="$(dirname "$HERE")"
export RALLAVIK_RUN="${RALLAVIK_RUN:-/tmp/rallavik-hosts}"
export RALLAVIK_BIND="${RALLAVIK_BIND:-127.0.0.1}"
REST_PORT=8780
S3_PORT=4568
USERS="$ROOT/stubs/backend/users.json"
mkdir -p "$RALLAVIK_RUN"

alive() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }

if [ "$1" = stop ]; then
  for p in "$RALLAVIK_RUN/rest.pid" "$RALLAVIK_RUN/prosody.pid" "$RALLAVIK_RUN/s3.pid"; do
    if alive "$p"; then kill "$(cat "$p")"; for _ in 1 2 3 4 5 6 7 8 9 10; do alive "$p" || break; sleep 0.5; done; fi
    rm -f "$p"
  done
  exit 0
fi

# wait_for NAME PORT: until a TCP connection to the port is accepted (60 s at most)
wait_for() {
  python3 - "$RALLAVIK_BIND" "$2" <<'PY' || { echo "$1 does not answer on port $2 (logs in $RALLAVIK_RUN)" >&2; exit 1; }
import socket, sys, time
host = "127.0.0.1" if sys.argv[1] in ("0.0.0.0", "*") else sys.argv[1]
for _ in range(120):
    try:
        socket.create_connection((host, int(sys.argv[2])), 1).close(); sys.exit(0)
    except OSError:
        time.sleep(0.5)
sys.exit(1)
PY
}

# REST replacement
if ! alive "$RALLAVIK_RUN/rest.pid"; then
  nohup python3 "$ROOT/stubs/backend/server.py" --port "$REST_PORT" --bind "$RALLAVIK_BIND" \
    >"$RALLAVIK_RUN/rest.log" 2>&1 </dev/null &
  echo $! >"$RALLAVIK_RUN/rest.pid"
fi

# Prosody: certificate copy, accounts, server
if ! alive "$RALLAVIK_RUN/prosody.pid"; then
  rm -rf "$RALLAVIK_RUN/prosody-data"   # a fresh server: the test accounts hold no rooms, rosters or offline messages of earlier runs
  mkdir -p "$RALLAVIK_RUN/certs" "$RALLAVIK_RUN/prosody-data"
  if [ ! -f "$HERE/prosody/certs/xmpp.crt" ]; then   # the committed test certificate, made so:
    mkdir -p "$HERE/prosody/certs"
    openssl req -x509 -newkey rsa:2048 -nodes -days 7300 -subj "/CN=xmpp-service" \
      -addext "subjectAltName=DNS:xmpp-service,DNS:muc.example,DNS:xmpp.messenger.example,DNS:localhost,IP:127.0.0.1" \
      -keyout "$HERE/prosody/certs/xmpp.key" -out "$HERE/prosody/certs/xmpp.crt" 2>/dev/null
  fi
  cp "$HERE/prosody/certs/xmpp.crt" "$HERE/prosody/certs/xmpp.key" "$RALLAVIK_RUN/certs/"
  cp "$HERE/prosody/prosody.cfg.lua" "$RALLAVIK_RUN/prosody.cfg.lua"
  CFG="$RALLAVIK_RUN/prosody.cfg.lua"
  AS=()   # Prosody refuses to run as root: as root, run it as its own user, owning the run folder.
  if [ "$(id -u)" = 0 ] && id prosody >/dev/null 2>&1; then
    chown -R prosody: "$RALLAVIK_RUN"; AS=(runuser -u prosody --)
  fi
  python3 -c 'import json,sys
for u in json.load(open(sys.argv[1]))["users"]:
    local, domain = u["jid"].split("@"); print(local, domain, u["password"])' "$USERS" |
  while read -r local domain password; do
    "${AS[@]}" prosodyctl --config "$CFG" register "$local" "$domain" "$password" </dev/null
  done
  nohup "${AS[@]}" prosody --config "$CFG" -F >"$RALLAVIK_RUN/prosody.out" 2>&1 </dev/null &
fi

# S3 host: s3rver, objects kept in the run folder, the bucket the code names made at start
if ! alive "$RALLAVIK_RUN/s3.pid"; then
  [ -x "$HERE/s3/node_modules/.bin/s3rver" ] || npm ci --prefix "$HERE/s3" --no-audit --no-fund >&2
  mkdir -p "$RALLAVIK_RUN/s3-data"
  nohup "$HERE/s3/node_modules/.bin/s3rver" -d "$RALLAVIK_RUN/s3-data" -a "$RALLAVIK_BIND" -p "$S3_PORT" \
    --no-vhost-buckets --allow-mismatched-signatures --configure-bucket example-media-bucket --configure-bucket qbitschat-cloud >"$RALLAVIK_RUN/s3.log" 2>&1 </dev/null &
  echo $! >"$RALLAVIK_RUN/s3.pid"
fi

wait_for "REST replacement" "$REST_PORT"
wait_for "S3 host" "$S3_PORT"
wait_for "Prosody" 5223
echo "hosts up: REST http://$RALLAVIK_BIND:$REST_PORT/, XMPP $RALLAVIK_BIND:5223, S3 http://$RALLAVIK_BIND:$S3_PORT/ (logs in $RALLAVIK_RUN)"
