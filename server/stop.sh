#!/usr/bin/env bash
# Stops the upload server stand-in and the local XMPP server started by server/start.sh.
dir=$(cd "$(dirname "$0")" && pwd)
if [ -f "$dir/run/upload.pid" ]; then kill -TERM "$(cat "$dir/run/upload.pid")" 2>/dev/null; rm -f "$dir/run/upload.pid"; fi
if [ -f "$dir/run/prosody.pid" ]; then kill -TERM "$(cat "$dir/run/prosody.pid")"; fi
for _ in $(seq 1 50); do [ -f "$dir/run/prosody.pid" ] || exit 0; sleep 0.1; done
