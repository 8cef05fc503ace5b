#!/usr/bin/env bash
# Starts the app: the shop's API stand-in on this machine (its settings from the arguments, e.g.
# lastAppVer=1.0.0 duration=2), then the app under Robolectric from its launcher activity, logging
# to the console until MainActivity loads the shop's main page.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8089}
mvn -q -B test-compile
java -cp target/classes shopapi.ShopApiServer port="$port" "$@" &
server=$!
trap 'kill $server' EXIT
mvn -B surefire:test -Dtest=AppLauncher -Dshop.api.url="http://localhost:$port/"
