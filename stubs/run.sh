#!/usr/bin/env bash
# Runs a command with the stand-in services (StandIn.java) up, then takes them down.
# Makes the stand-in's TLS key and the trust store that the test and start JVMs use (pom.xml
# points them at it) with keytool the first time, in stubs/keys/, which git ignores.
# Usage: bash stubs/run.sh <command...>
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
port=18443  # pom.xml: stand-in.port
keys=$here/keys
if [ ! -f "$keys/trust.p12" ]; then
  mkdir -p "$keys"
  keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
    -ext SAN=dns:api.service.example,dns:api.push-service.example \
    -keystore "$keys/server.p12" -storetype PKCS12 -storepass stand-in -keypass stand-in
  keytool -exportcert -alias stand-in -keystore "$keys/server.p12" -storepass stand-in -file "$keys/server.cer"
  keytool -importcert -noprompt -alias stand-in -file "$keys/server.cer" \
    -keystore "$keys/trust.p12" -storetype PKCS12 -storepass stand-in
fi
java "$here/StandIn.java" "$port" "$keys/server.p12" stand-in "$here/stand-in.properties" > "$here/keys/stand-in.log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null || true' EXIT
for _ in $(seq 100); do
  grep -q listening "$here/keys/stand-in.log" 2>/dev/null && break
  kill -0 $pid 2>/dev/null || { cat "$here/keys/stand-in.log"; exit 1; }
  sleep 0.2
done
"$@"
