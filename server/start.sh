#!/usr/bin/env bash
# Starts the upload server stand-in (stubs/uploadserver) on 127.0.0.1:80 and the app's local XMPP
# server (prosody, config beside this file) on 127.0.0.1:5222, each unless it already answers
# there. Stop them with: server/stop.sh
dir=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$dir/run/data"
if (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; then echo "Upload server already on 127.0.0.1:80"; else
  java "$dir/../stubs/uploadserver/UploadServer.java" 80 "$dir/run/upload" </dev/null >>"$dir/run/upload.log" 2>&1 &
  echo $! >"$dir/run/upload.pid"
  for _ in $(seq 1 300); do (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null && break; sleep 0.1; done
  if (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; then echo "Upload server on 127.0.0.1:80"
  else echo "Upload server did not start; see $dir/run/upload.log" >&2; exit 1; fi
fi
if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then echo "XMPP server already on 127.0.0.1:5222"; exit 0; fi
prosody --config "$dir/prosody.cfg.lua" -F </dev/null >>"$dir/run/console.out" 2>&1 &
for _ in $(seq 1 100); do
  if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then echo "XMPP server on 127.0.0.1:5222"; exit 0; fi
  sleep 0.1
done
echo "XMPP server did not start; see $dir/run/" >&2; exit 1
