#!/usr/bin/env bash
# Starts the symbol-store stand-in (SymbolStore.java) on localhost:PORT with a self-signed
# certificate, and makes DIR/trust.jks, the JDK's cacerts plus that certificate, for the build that
# uploads to it. Mappings are stored under DIR/store.
# Usage: stubs/symbol-store.sh DIR PORT TOKEN
set -euo pipefail
mkdir -p "$1"; dir=$(cd "$1" && pwd)
if [ ! -f "$dir/trust.jks" ]; then
  keytool -genkeypair -alias localhost -keyalg RSA -dname CN=localhost -ext SAN=dns:localhost \
    -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit
  javac=$(readlink -f "$(command -v javac)")
  cp "${javac%/bin/javac}/lib/security/cacerts" "$dir/trust.jks"
  keytool -exportcert -alias localhost -keystore "$dir/server.p12" -storepass changeit |
    keytool -importcert -noprompt -alias symbol-store -keystore "$dir/trust.jks" -storepass changeit
fi
exec java "$(dirname "$0")/SymbolStore.java" "$2" "$dir/server.p12" changeit "$3" "$dir/store"
