#!/usr/bin/env bash
# Starts the app: the shop's API stand-in on this machine (its settings from the arguments, e.g.
# lastAppVer=1.0.0 duration=2), then the app under Robolectric from its launcher activity (or by
# the deep link LINK, or as the tapped push PUSH_URL, PUSH_ID), logging to the console until
# MainActivity loads the shop's page, the app opens another app, or a dialog waits for the user.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8089}
mvn -q -B test-compile
java -cp target/classes shopapi.ShopApiServer port="$port" "$@" &
server=$!
trap 'kill $server' EXIT
mvn -B surefire:test -Dtest=AppLauncher -Dshop.api.url="http://localhost:$port/" \
  ${LINK:+-Dlaunch.link="$LINK"} ${PUSH_URL:+-Dlaunch.pushUrl="$PUSH_URL" -Dlaunch.pushId="${PUSH_ID:-1}"}
