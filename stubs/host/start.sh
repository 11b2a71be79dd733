#!/usr/bin/env bash
# The app's start: builds it, starts the network stand-ins, and runs it under Robolectric with the host
# stand-in (stubs/host/com/motorola/ptt/host/Runner.java), reading taps and keys on standard input.
set -e
cd "$(dirname "$0")/../.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2 </dev/null
exec java $JAVA_OPTS --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Drobolectric.bindRealServices=true \
    -Djava.library.path=target/native -Djdk.net.hosts.file=target/stubs/hosts \
    -Djavax.net.ssl.trustStore=target/stubs/truststore.p12 \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.motorola.ptt.host.Runner
