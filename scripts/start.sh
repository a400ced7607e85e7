#!/usr/bin/env bash
# Starts the program under Robolectric: scripts/start.sh [.module.x.SomeActivity key=value ...]
set -euo pipefail
cd "$(dirname "$0")/.."
scripts/servers.sh
mvn -q test-compile
mvn -q exec:exec -Dexec.executable=java -Dexec.classpathScope=test \
    -Dexec.args="-Xmx4g -Drobolectric.usePreinstrumentedJars=false -Drobolectric.useRealSpinnerSelection=true -cp %classpath com.brivirio.messenger.StartHarness $*"
