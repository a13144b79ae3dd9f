-- The app's local XMPP server: Debian's prosody, serving the hosts the code names on 127.0.0.1:5222.
-- Start: server/start.sh (state, pid file and log go to server/run/).
local here = debug.getinfo(1, "S").source:match("^@(.*)/[^/]*$")
run_as_root = true
data_path = here .. "/run/data"
pidfile = here .. "/run/prosody.pid"
log = { info = here .. "/run/prosody.log"; error = here .. "/run/prosody.err"; }
certificates = here
plugin_paths = { here .. "/modules" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
modules_disabled = { "s2s" }
modules_enabled = { "roster"; "saslauth"; "disco"; "register"; "vcard"; "version"; "ping"; "posix"; "offline" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
authentication = "internal_hashed"
storage = "internal"

VirtualHost "chat.example"
VirtualHost "chathost.example"
    modules_enabled = { "uptime"; "commands_item" }
VirtualHost "chatserver.example"

Component "conference.chat.example" "muc"
    muc_room_locking = false
    muc_room_default_public = true
    modules_enabled = { "muc_occupant_items" }
Component "conference.chathost.example" "muc"
    muc_room_locking = false
    muc_room_default_public = true
    modules_enabled = { "muc_occupant_items" }
Component "conference.chatserver.example" "muc"
    muc_room_locking = false
    muc_room_default_public = true
    modules_enabled = { "muc_occupant_items" }
