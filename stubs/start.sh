#!/usr/bin/env bash
# Starts the app under Robolectric with the backend stand-in (stubs/host/start/Start.java says how
# to play it); reads standard input, prints what the pages receive and what the app did.
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED ${MOMUS_UPDATES:+-Dmomus.updates="$MOMUS_UPDATES"} \
    ${MOMUS_ZERTIFIKAT:+-Dmomus.zertifikat="$MOMUS_ZERTIFIKAT"} \
    -cp target/test-classes:target/classes:target/monitor/classes.jar:"$(cat target/cp.txt)" start.Start
