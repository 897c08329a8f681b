#!/usr/bin/env bash
# Starts the app outside the test suite, Robolectric being the device: starts the API stand-in
# (HTTPS on 127.0.0.1:443, so as root) and the IM stand-in (127.0.0.1:5100), signs in a returning
# user (uid u_me, or -Dlaunch.uid=... in JAVA_OPTS), opens the launcher activity, prints its views
# and writes target/screenshots/launch.png. With -i it reads commands from stdin:
# click ID|TEXT | longclick ID|TEXT | open CLASS [KEY=s:|b:|i:|z:VALUE ...] | home | im FROM_UID JSON |
# notifications | tap NOTIFICATION_ID | type TEXT | fingerprint | call FROM_UID CALL_TYPE | answer UID |
# dump | shot FILE | wait MS | quit.
set -euo pipefail
cd "$(dirname "$0")"
interactive=false; [ "${1:-}" = "-i" ] && interactive=true
mvn -q test-compile dependency:build-classpath@test-classpath </dev/null  # exec-maven-plugin would eat stdin
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED -Dlaunch.interactive=$interactive \
     -Djdk.net.hosts.file=stubs/hosts -Dstubs.tls.dir=target/stub-tls \
     -Djavax.net.ssl.trustStore=target/stub-tls/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit \
     -Djavax.net.ssl.trustStoreType=PKCS12 ${JAVA_OPTS:-} \
     -cp "target/test-classes:target/classes:$(cat target/test.classpath)" cn.telrenix.im.launch.AppLauncher
