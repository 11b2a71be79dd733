#!/bin/bash
# Starts the stand-in for the operator's XMPP server (Debian's prosody, installed beforehand) in
# the background with stubs/xmpp/prosody.cfg.lua and registers an account for each line of the
# account table: <ufmi>@<domain> with the password the activation stand-in hands out (the first 16
# hex digits of sha1("xmpp:<user>:<buid>")).
# usage: bash stubs/xmpp/start.sh [accounts.tsv]   env: PROSODY_DIR (default target/stubs/prosody),
#        PROSODY_PORT (5222), XMPP_DOMAIN (service.example). Stop: kill $(cat $PROSODY_DIR/prosody.pid)
set -e
cfg=$(cd "$(dirname "$0")" && pwd)/prosody.cfg.lua
accounts=${1:-stubs/accounts.tsv}
mkdir -p "${PROSODY_DIR:=target/stubs/prosody}/data"
export PROSODY_DIR=$(cd "$PROSODY_DIR" && pwd) XMPP_DOMAIN=${XMPP_DOMAIN:-service.example}
grep -v '^#' "$accounts" | while IFS=$'\t' read -r user pw buid ufmi tg; do
    [ -n "$ufmi" ] || continue
    prosodyctl --config "$cfg" register "$ufmi" "$XMPP_DOMAIN" \
        "$(printf 'xmpp:%s:%s' "$user" "$buid" | sha1sum | cut -c1-16)"
done
if [ -f "$PROSODY_DIR/prosody.pid" ] && kill -0 "$(cat "$PROSODY_DIR/prosody.pid")" 2>/dev/null; then
    echo "prosody already running (pid $(cat "$PROSODY_DIR/prosody.pid"))"
else
    prosody --config "$cfg" -D
fi
