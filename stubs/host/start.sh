#!/usr/bin/env bash
# The app's start: builds it, starts the network stand-ins, and runs it under Robolectric with the host
# stand-in (stubs/host/com/motorola/ptt/host/Runner.java), reading taps and keys on standard input.
set -e
cd "$(dirname "$0")/../.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2 </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.bindRealServices=true \
    -Djava.library.path=target/native \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.motorola.ptt.host.Runner
