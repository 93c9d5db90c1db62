-- Configuration of the XMPP server (Debian's prosody) that online play uses on this machine.
-- A template: start.sh writes it to its runtime directory with @DIR@ replaced by that directory.
-- Clients only (c2s on 127.0.0.1:15222), TLS required, one host "localhost" with the shared
-- account, and the group chat component "conference.localhost" for the lobby and game rooms.

run_as_root = true -- CI runs as root
pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/data"
log = { info = "@DIR@/prosody.log" }
certificates = "@DIR@"

interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 15222 }

modules_enabled = { "tls", "saslauth", "roster", "disco" }
-- No server-to-server links, and no offline store that would hand a departed player's
-- game messages to the next login of the shared account.
modules_disabled = { "s2s", "s2s_auth_certs", "offline" }

authentication = "internal_hashed"
allow_registration = false

VirtualHost "localhost"
	ssl = { certificate = "@DIR@/localhost.crt", key = "@DIR@/localhost.key" }
	c2s_require_encryption = true

Component "conference.localhost" "muc"
	-- A room made by its first occupant can be joined by the others at once.
	muc_room_locking = false
	muc_room_default_public = true
	restrict_room_creation = false
