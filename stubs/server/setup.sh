#!/bin/sh
# Stand-in servers: writes OUTDIR/hosts and a self-signed certificate for updates.example
# (STUB_ADDRESS, default 127.0.0.1; OUTDIR/stub-keystore.p12 with the key, OUTDIR/stub-truststore.p12 with the certificate; password changeit).
set -e
OUT="${1:?usage: setup.sh OUTDIR}"
mkdir -p "$OUT"
echo "${STUB_ADDRESS:-127.0.0.1} api.example pay.example files.example updates.example" > "$OUT/hosts"
if [ ! -f "$OUT/stub-keystore.p12" ] || [ ! -f "$OUT/stub-truststore.p12" ]; then
  rm -f "$OUT/stub-keystore.p12" "$OUT/stub-truststore.p12" "$OUT/stub-cert.pem"
  keytool -genkeypair -noprompt -alias updates -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=updates.example" -ext "SAN=dns:updates.example" \
    -storetype PKCS12 -keystore "$OUT/stub-keystore.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -rfc -alias updates -keystore "$OUT/stub-keystore.p12" -storepass changeit \
    -file "$OUT/stub-cert.pem" >/dev/null 2>&1
  keytool -importcert -noprompt -alias updates -file "$OUT/stub-cert.pem" \
    -storetype PKCS12 -keystore "$OUT/stub-truststore.p12" -storepass changeit >/dev/null 2>&1
fi
