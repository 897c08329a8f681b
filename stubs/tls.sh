#!/usr/bin/env bash
# Makes the stand-in servers' certificate (for the app's host names) and a trust store holding
# it, once per target dir: $1/stub-tls/server.p12 and $1/stub-tls/trust.p12.
set -euo pipefail
dir="$1/stub-tls"
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
san=dns:api.alpha.example,dns:web.beta.example,dns:files.example,dns:wss.beta.example,dns:sfu.alpha.example,dns:localhost
keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.alpha.example \
  -ext SAN=$san -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit
keytool -exportcert -alias api -keystore "$dir/server.p12" -storepass changeit -rfc -file "$dir/server.pem"
keytool -importcert -noprompt -alias api -file "$dir/server.pem" -keystore "$dir/trust.p12" \
  -storetype PKCS12 -storepass changeit
