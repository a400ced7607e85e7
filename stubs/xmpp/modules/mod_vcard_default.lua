-- The app's server answered a vCard request of an account that never stored one with an empty
-- vCard; prosody's mod_vcard answers item-not-found. This answers the empty vCard instead and
-- leaves every other request to mod_vcard.
local st = require "util.stanza";
local jid_split = require "util.jid".split;

local vcards = module:open_store("vcard");

local function empty_vcard(event)
	local stanza = event.stanza;
	if stanza.attr.type ~= "get" then return; end
	local to = stanza.attr.to;
	local username = to and jid_split(to) or event.origin.username;
	if username and not vcards:get(username) then
		event.origin.send(st.reply(stanza):tag("vCard", { xmlns = "vcard-temp" }));
		return true;
	end
end

module:hook("iq/self/vcard-temp:vCard", empty_vcard, 1);
module:hook("iq/bare/vcard-temp:vCard", empty_vcard, 1);
