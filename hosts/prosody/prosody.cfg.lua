-- XMPP host of the messenger for runs and tests on this machine: Prosody 0.12 (Debian package),
-- started by hosts/start.sh, which sets ENV_RALLAVIK_RUN (run folder: data, log, pid, cert copy)
-- and ENV_RALLAVIK_BIND. It gives what ConnectionManager asks for (backend survey 7a): direct TLS
-- on port 5223 with the test certificate (hosts/prosody/certs, pin in network/Hosts.kt), SCRAM-SHA-1,
-- stream management with resumption (XEP-0198), roster, vCard, last activity, entity time, ping,
-- private storage and bookmarks, offline storage, and a MUC service. Accounts: hosts/start.sh.
local run = ENV_RALLAVIK_RUN or "/tmp/rallavik-hosts"

pidfile = run .. "/prosody.pid"
data_path = run .. "/prosody-data"
log = { info = run .. "/prosody.log"; error = run .. "/prosody.err" }

interfaces = { ENV_RALLAVIK_BIND or "127.0.0.1" }
c2s_ports = { }  -- the app uses direct TLS only; leaves 5222 to a system prosody
c2s_direct_tls_ports = { 5223 }
s2s_ports = { }
http_ports = { }
https_ports = { }
admins = { }

authentication = "internal_hashed"
storage = "internal"
allow_registration = false
c2s_require_encryption = true

modules_enabled = {
  "roster"; "saslauth"; "tls"; "disco"; "private"; "bookmarks"; "vcard_legacy";
  "lastactivity"; "time"; "ping"; "version"; "smacks"; "offline"; "carbons"; "pep";
  "blocklist"; "posix";
}
modules_disabled = { "s2s" }

ssl = { certificate = run .. "/certs/xmpp.crt"; key = run .. "/certs/xmpp.key" }
c2s_direct_tls_ssl = { certificate = run .. "/certs/xmpp.crt"; key = run .. "/certs/xmpp.key" }

-- The XMPP domain of the code's setXmppDomain("@xmpp-service") and of the users' jids
-- (stubs/backend/users.json).
VirtualHost "xmpp-service"

-- Room jids are <room>@muc.example (RallavikChat).
Component "muc.example" "muc"
  modules_enabled = { "muc_mam" }
  restrict_room_creation = false
  muc_room_default_persistent = true
  muc_room_default_public = false
  muc_room_default_members_only = true

-- Rooms named in push messages are <dialog id>@chat.qbitschat-cloud (FirebaseService).
Component "chat.qbitschat-cloud" "muc"
  modules_enabled = { "muc_mam" }
  restrict_room_creation = false
  muc_room_default_persistent = true
  muc_room_default_public = false
  muc_room_default_members_only = true
