#!/usr/bin/env bash
# Prepares what stubs/ runs with (called by the Maven build before the tests and the start):
# the empty stand-in for the device's libiconv, and the stub server's self-signed certificate
# with a trust store that the app's JVM is given.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/stubs
mkdir -p "$out"
gcc -shared -fPIC -o "$out/libiconv.so" stubs/iconv/iconv.c
if [ ! -f "$out/trust.p12" ]; then
  rm -f "$out/server.p12"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,dns:login2.localhost,dns:push.example,dns:push20.nordlicht-apps.example \
    -keystore "$out/server.p12" -storetype PKCS12 -storepass stubpass
  keytool -exportcert -alias stub -keystore "$out/server.p12" -storepass stubpass -file "$out/stub.cer"
  keytool -importcert -noprompt -alias stub -file "$out/stub.cer" -keystore "$out/trust.p12" \
    -storetype PKCS12 -storepass stubpass
fi
