#!/usr/bin/env bash
# Starts the launcher as a user would: the API stand-in on API_FOLDER (stubs/api-example by default)
# at 127.0.0.1:API_PORT (8080), then MainActivity under Robolectric with the device's external storage
# in STORAGE. Steps after STORAGE are taken in turn: VIEW_ID taps that view, VIEW_ID=TEXT types TEXT
# into that field; the screen is printed after the start and after each step.
# Usage: bash start.sh STORAGE [STEP ...]     e.g. bash start.sh /tmp/device liteButton install next
set -euo pipefail
cd "$(dirname "$0")"
STORAGE=$(realpath -m "${1:?usage: bash start.sh STORAGE [STEP ...]}"); shift
STEPS=$(IFS=,; echo "$*")
API_FOLDER=${API_FOLDER:-stubs/api-example}; API_PORT=${API_PORT:-8080}
mvn -q -B test-compile
java -cp target/classes api.ApiServer "$API_FOLDER" "$API_PORT" &
trap 'kill $!' EXIT
mvn -q -B surefire:test -Dtest=StartLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstorage="$STORAGE" -Dsteps="$STEPS" -Dlauncher.api="http://127.0.0.1:$API_PORT/"
