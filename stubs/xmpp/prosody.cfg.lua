-- The XMPP server of the app's chat channel on this machine (Debian's prosody), for the cloud replacement server's
-- accounts: prosody --config stubs/xmpp/prosody.cfg.lua, from the project's folder. Its key and certificate,
-- localhost.key/.crt, and its accounts are kept in target/xmpp.
local dir = ENV_PWD .. "/target/xmpp"
run_as_root = true
data_path = dir
certificates = dir
log = { info = dir .. "/prosody.log" }
pidfile = dir .. "/prosody.pid"
modules_enabled = { "roster"; "saslauth"; "tls"; "disco"; "ping" }
authentication = "internal_plain"
interfaces = { "127.0.0.1" }
c2s_ports = { 15222 } -- not the standard 5222, which a system-wide XMPP server may hold
s2s_ports = { }
VirtualHost "localhost"
