-- Stand-in for the operator's XMPP server: the configuration of Debian's prosody on loopback,
-- started by stubs/xmpp/start.sh. Plain c2s (no TLS, SASL PLAIN allowed: Smack 3.2.1 has no
-- SCRAM), one VirtualHost for the domain the activation stand-in hands out.
-- Environment: PROSODY_DIR (absolute, writable: data, pid, log), PROSODY_PORT (default 5222),
-- XMPP_DOMAIN (default service.example).
local dir = ENV_PROSODY_DIR or "/tmp/prosody-stub"

data_path = dir .. "/data"
pidfile = dir .. "/prosody.pid"
log = { info = dir .. "/prosody.log" }
certificates = dir
run_as_root = true

interfaces = { "127.0.0.1" }
c2s_ports = { tonumber(ENV_PROSODY_PORT or "5222") }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"

modules_enabled = { "roster", "saslauth", "disco", "ping", "posix", "admin_shell" }
modules_disabled = { "s2s" }

VirtualHost (ENV_XMPP_DOMAIN or "service.example")
