#!/usr/bin/env bash
# For the stand-in server of stubs/server (README: Stand-ins): a hosts file that maps the app's
# server hosts to 127.0.0.1, the server's key store with a self-signed certificate naming every host,
# and a trust store holding that certificate. Surefire's argLine hands the hosts file and the trust
# store to the test JVM.
set -euo pipefail
cd "$(dirname "$0")/.."
hosts=(updates.example radio.example radio-service.example flags.example api.ipinfodb.com www.googleapis.com ws.audioscrobbler.com www.last.fm zaycev.net spaces.ru api.vk.com oauth.vk.com vk.com)
out=target/stubs
mkdir -p "$out"
{ echo "127.0.0.1 localhost"; for host in "${hosts[@]}"; do echo "127.0.0.1 $host"; done; } > "$out/hosts"
san=$(printf 'dns:%s,' "${hosts[@]}")
rm -f "$out/server.p12" "$out/trust.p12" "$out/server.crt"
keytool -genkeypair -noprompt -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
  -ext "SAN=${san%,}" -keystore "$out/server.p12" -storetype PKCS12 -storepass stubpass -keypass stubpass
keytool -exportcert -noprompt -alias stubs -keystore "$out/server.p12" -storepass stubpass -file "$out/server.crt"
keytool -importcert -noprompt -alias stubs -file "$out/server.crt" -keystore "$out/trust.p12" -storetype PKCS12 \
  -storepass stubpass
