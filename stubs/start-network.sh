#!/usr/bin/env bash
# Starts the stand-ins for the operator's network that a run or the tests need, once: the provisioning
# server (stubs/server, HTTPS 443 and HTTP 80 on 127.0.0.1) and the XMPP server (stubs/xmpp, prosody on
# 127.0.0.1:15222, apart from a system prosody). The engine stand-in (stubs/engine) runs inside the
# app. Logs: target/stubs/.
set -e
cd "$(dirname "$0")/.."
bash stubs/server/setup.sh target/stubs >/dev/null
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
if ! up 443; then
    nohup java stubs/server/ProvisioningServer.java --xmpp-port 15222 >target/stubs/server.log 2>&1 &
    for i in $(seq 100); do up 443 && break; sleep 0.2; done
fi
up 15222 || PROSODY_PORT=15222 bash stubs/xmpp/start.sh >target/stubs/xmpp.log 2>&1
for i in $(seq 50); do up 15222 && break; sleep 0.2; done
up 443 && up 15222
