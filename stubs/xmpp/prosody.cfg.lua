-- Prosody 0.12 configuration of the local XMPP server for the app (see README.md, "Local servers").
-- Started by scripts/servers.sh, which passes STUBS_DIR and DATA_DIR through the environment:
--   prosody --config stubs/xmpp/prosody.cfg.lua
-- Virtual host messenger.example (c2s on 5222, STARTTLS required, TLSv1.2, SASL PLAIN over TLS),
-- PubSub component pubsub.messenger.example (groups), and the server's own IQs in
-- stubs/xmpp/modules (offline2, disco#bubbleitems, group rules of the PubSub service).

local stubs = os.getenv("STUBS_DIR") or "/work/main/stubs"
local data = os.getenv("DATA_DIR") or "/tmp/messenger-servers/prosody"

data_path = data
pidfile = data .. "/prosody.pid"
plugin_paths = { stubs .. "/xmpp/modules" }
certificates = stubs .. "/tls"

-- CI runs as root; elsewhere it runs as whoever starts it (the data dir is its own).
run_as_root = true
log = {
    { levels = { min = os.getenv("PROSODY_LOG_LEVEL") or "info" }, to = "console" };
}

admins = { }

modules_enabled = {
    "roster";
    "saslauth";
    "tls";
    "disco";
    "vcard";          -- vcard-temp
    "vcard_default";  -- an empty vCard for accounts without one (stubs/xmpp/modules)
    "lastactivity";   -- XEP-0012
    "offline";        -- stores messages for users without an available resource
    "offline2";       -- the app's batched fetch of them (stubs/xmpp/modules)
    "blocklist";      -- XEP-0191
    "smacks";         -- XEP-0198 with resumption
    "ping";
    "time";
    "version";
    "private";
    "uptime";
    "posix";
}
modules_disabled = { "s2s" }

-- Accounts are created by the REST stand-in (prosodyctl register), not by in-band registration.
allow_registration = false

c2s_ports = { 5222 }
c2s_interfaces = { "*" }
c2s_require_encryption = true
allow_unencrypted_plain_auth = false
authentication = "internal_hashed"
storage = "internal"

s2s_ports = { }
s2s_require_encryption = false

-- http is not used; keep its ports off the usual ones.
http_ports = { }
https_ports = { }

ssl = {
    certificate = stubs .. "/tls/server.crt";
    key = stubs .. "/tls/server.key";
    protocol = "tlsv1_2";
}

smacks_hibernation_time = 600
smacks_max_unacked_stanzas = 0

VirtualHost "messenger.example"
    ssl = {
        certificate = stubs .. "/tls/server.crt";
        key = stubs .. "/tls/server.key";
        protocol = "tlsv1_2";
    }

Component "pubsub.messenger.example" "pubsub"
    modules_enabled = { "bubbleitems", "pubsub_groups" }
    ssl = {
        certificate = stubs .. "/tls/server.crt";
        key = stubs .. "/tls/server.key";
        protocol = "tlsv1_2";
    }
