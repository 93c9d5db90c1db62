#!/usr/bin/env bash
# Stop script of the XMPP server (Debian's prosody) that online play uses on this machine:
# stops every prosody that start.sh started, whatever its dir (this repository's target/prosody,
# one that `mvn clean` has removed since, another clone's), as they all ask for 127.0.0.1:15222.
set -euo pipefail
pattern='prosody --config /.*/prosody\.cfg\.lua -D$'
pids="$(pgrep -f -- "$pattern" || true)"
if [ -z "$pids" ]; then
  echo "prosody is not running"
  exit 0
fi
kill $pids
for _ in $(seq 50); do
  pgrep -f -- "$pattern" >/dev/null || { echo "prosody stopped"; exit 0; }
  sleep 0.2
done
echo "prosody (pid $pids) did not stop within 10 s" >&2
exit 1
