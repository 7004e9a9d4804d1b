#!/usr/bin/env bash
# Starts the stub web service (stands in for the app's web service; see src/main/java/stubserver/StubServer.java).
# Usage: bash stubs/server/run.sh PORT [DATADIR [OUTBOXDIR]]
# Plain JDK 17, no dependencies: compiles the sources into stubs/server/target/classes when they changed, then runs.
set -euo pipefail
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
[ $# -ge 1 ] || { echo "usage: $0 PORT [DATADIR [OUTBOXDIR]]" >&2; exit 2; }
port="$1"; data="${2:-$here/data}"; shift || true; shift || true
classes="$here/target/classes"
stamp="$classes/.built"
if [ ! -f "$stamp" ] || [ -n "$(find "$here/src/main/java" -name '*.java' -newer "$stamp" -print -quit)" ]; then
  mkdir -p "$classes"
  javac -d "$classes" --release 17 $(find "$here/src/main/java" -name '*.java')
  touch "$stamp"
fi
exec java -cp "$classes" stubserver.StubServer "$port" "$data" "$@"
