#!/usr/bin/env bash
# Stop script of the XMPP server (Debian's prosody) that online play uses on this machine:
# stops the prosody that start.sh started from the same dir ($1, else $PROSODY_DIR, else
# target/prosody of this repository), by its pidfile.
set -euo pipefail
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
dir="${1:-${PROSODY_DIR:-$here/../../target/prosody}}"
dir="$(cd "$dir" 2>/dev/null && pwd || echo "$dir")"
pid="$(cat "$dir/prosody.pid" 2>/dev/null || true)"
if [ -z "$pid" ] || ! grep -q prosody "/proc/$pid/cmdline" 2>/dev/null; then
  echo "prosody is not running from $dir"
  exit 0
fi
kill "$pid"
for _ in $(seq 50); do
  grep -q prosody "/proc/$pid/cmdline" 2>/dev/null || { echo "prosody stopped"; exit 0; }
  sleep 0.2
done
echo "prosody (pid $pid) did not stop within 10 s" >&2
exit 1
