#!/usr/bin/env bash
# Starts the app: the stand-in server (stubs/server.py) on loopback, then the real MainActivity
# under Robolectric pointed at it (-Depicai.server). The first screen is saved to target/screen.png
# and the texts on it are printed.
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8787}
mkdir -p target
python3 stubs/server.py "$port" > target/stub.log 2>&1 &
stub=$!
trap "kill $stub 2>/dev/null" EXIT
for _ in $(seq 50); do curl -s -o /dev/null "http://127.0.0.1:$port/stub/requests" && break; sleep 0.2; done
mvn -B -q test -Dtest=StartScreenTest -Dsurefire.failIfNoSpecifiedTests=false \
  -Depicai.server="http://127.0.0.1:$port" -Dstart.screen=true
echo "First screen: target/screen.png"
cat target/screen.txt
