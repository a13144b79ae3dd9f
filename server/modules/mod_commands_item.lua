-- Lists the host's ad-hoc commands node (http://jabber.org/protocol/commands, served by mod_adhoc)
-- among the items of the host's disco#items; prosody 0.12 lists only the host's components there.
-- The app's service discovery screen (SDiscovery) drills into the nodes of the host's own items.
module:depends("adhoc");

module:hook("host-disco-items", function(event)
	event.reply:tag("item", { jid = module.host, node = "http://jabber.org/protocol/commands", name = "Commands" }):up();
end);
