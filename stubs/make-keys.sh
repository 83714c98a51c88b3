#!/usr/bin/env bash
# Build step run by Maven (generate-test-resources) for the list API's stand-in: keytool makes its
# key pair and certificate for api.bhcesh.me and a trust store holding that certificate, which
# surefire's argLine hands to the JVM (javax.net.ssl.trustStore). Nothing of it is committed.
# Usage: stubs/make-keys.sh <target directory>
set -euo pipefail
dir=$1/stub
if [ -f "$dir/trust.p12" ]; then exit 0; fi
rm -rf "$dir" && mkdir -p "$dir"
keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.bhcesh.me \
    -ext SAN=dns:api.bhcesh.me -keystore "$dir/api.p12" -storetype PKCS12 -storepass changeit
keytool -exportcert -rfc -alias api -keystore "$dir/api.p12" -storepass changeit -file "$dir/api.pem"
keytool -importcert -noprompt -alias api -file "$dir/api.pem" -keystore "$dir/trust.p12" \
    -storetype PKCS12 -storepass changeit
