#!/bin/bash
# Setup for the stand-in of the operator's provisioning servers (stubs/server/ProvisioningServer.java):
# makes, once, in DIR (default target/stubs): server.p12 (self-signed, SAN = every host name the app
# reaches), truststore.p12 (that certificate, for -Djavax.net.ssl.trustStore), hosts (those names
# -> 127.0.0.1, for -Djdk.net.hosts.file) and the default audio tuning files.
# usage: bash stubs/server/setup.sh [DIR]
set -e
dir=${1:-target/stubs}
pass=changeit
names="ptt-server.example ptt.example.test activation.server.example devactivation.server.example
activation.updates.example devactivation.updates.example phonebook.example activation.example
service.example component.service.example udp-echo.example localhost"
mkdir -p "$dir"
if [ ! -f "$dir/server.p12" ]; then
    san=$(for n in $names; do printf 'dns:%s,' "$n"; done)ip:127.0.0.1
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=ptt-server.example \
        -ext "SAN=$san" -storetype PKCS12 -keystore "$dir/server.p12" -storepass $pass -keypass $pass
    rm -f "$dir/truststore.p12"
fi
if [ ! -f "$dir/truststore.p12" ]; then
    keytool -exportcert -rfc -alias server -keystore "$dir/server.p12" -storepass $pass -file "$dir/server.crt"
    keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE \
        -importcert -noprompt -alias server -file "$dir/server.crt" -storetype PKCS12 \
        -keystore "$dir/truststore.p12" -storepass $pass
fi
echo "127.0.0.1" $names > "$dir/hosts"
# the tuning served when there is none for the device model: neutral attenuation for 26 tones x 5 paths
mkdir -p "$dir/tuning/default/default"
{ echo '<?xml version="1.0" encoding="utf-8"?><tuning>'
  for i in $(seq 130); do echo '<preloads attenuation="0"/>'; done
  echo '</tuning>'; } > "$dir/tuning/default/default/tuning_tone.xml"
