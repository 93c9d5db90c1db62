#!/usr/bin/env bash
# Start script of the XMPP server (Debian's prosody) that online play uses on this machine.
# Usage: start.sh [dir]   (dir: $1, else $PROSODY_DIR, else target/prosody of this repository)
# Makes, where missing, a self-signed TLS certificate for localhost and a Java truststore
# holding it (<dir>/truststore.p12, password "changeit"), writes <dir>/prosody.cfg.lua from
# prosody.cfg.lua beside this script, registers the shared account othello@localhost and
# starts prosody on 127.0.0.1:15222, after stopping any that an earlier start left running
# (this dir's before `mvn clean`, another clone's): only one can hold the port. Safe to run again.
set -euo pipefail
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
dir="${1:-${PROSODY_DIR:-$here/../../target/prosody}}"
mkdir -p "$dir/data"
dir="$(cd "$dir" && pwd)"
port=15222

if [ ! -s "$dir/localhost.crt" ] || [ ! -s "$dir/localhost.key" ]; then
  out="$(openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
    -addext "subjectAltName=DNS:localhost,DNS:conference.localhost" \
    -keyout "$dir/localhost.key" -out "$dir/localhost.crt" 2>&1)" || { echo "$out" >&2; exit 1; }
  rm -f "$dir/truststore.p12"
fi
if [ ! -s "$dir/truststore.p12" ]; then
  out="$(keytool -importcert -noprompt -alias localhost -file "$dir/localhost.crt" \
    -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit 2>&1)" || { echo "$out" >&2; exit 1; }
fi

esc="$(printf '%s' "$dir" | sed 's/[&|\\]/\\&/g')"
sed "s|@DIR@|$esc|g" "$here/prosody.cfg.lua" > "$dir/prosody.cfg.lua"
cfg="$dir/prosody.cfg.lua"

# The password the app derives: the first 16 hex digits of SHA-256 of "othello:othello".
password="$(printf '%s' "othello:othello" | sha256sum | cut -c1-16)"
prosodyctl --config "$cfg" register othello localhost "$password"

# A server of an earlier build would keep the port and answer with another certificate.
bash "$here/stop.sh"
prosody --config "$cfg" -D

for _ in $(seq 100); do
  if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
    echo "prosody listening on 127.0.0.1:$port"
    echo "$dir/truststore.p12"
    exit 0
  fi
  sleep 0.2
done
echo "prosody did not open port $port within 20 s; see $dir/prosody.log" >&2
tail -n 20 "$dir/prosody.log" >&2 || true
exit 1
