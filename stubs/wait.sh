#!/usr/bin/env bash
# Waits until the stub server answers on port 443 (it starts in the background).
for _ in $(seq 100); do
  (exec 3<>/dev/tcp/localhost/443) 2>/dev/null && exit 0
  sleep 0.2
done
echo "stub server did not start" >&2
exit 1
