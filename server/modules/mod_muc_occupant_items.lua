-- Lists a room's occupants (room@service/nick) as the items of its disco#items, as ejabberd does;
-- prosody 0.12 answers an empty list. The app's rooms page (show_users) reads the occupants there.
local st = require "util.stanza";
local room_mt = module:depends("muc").room_mt;

function room_mt:get_disco_items(stanza)
	local reply = st.reply(stanza):query("http://jabber.org/protocol/disco#items");
	for occupant_jid in self:each_occupant() do
		reply:tag("item", { jid = occupant_jid }):up();
	end
	return reply;
end
