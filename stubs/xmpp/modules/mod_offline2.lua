-- mod_offline2: the app's batched fetch of stored offline messages.
--
-- Messages for a user without an available resource are stored by mod_offline (archive store
-- "offline"). The app sends no initial presence and fetches them itself (XmppClient.
-- fetchOfflineMessages, core/smack/CustomOfflineMessageManager):
--
--   get:    <iq type='get'><offline2 xmlns='http://jabber.org/protocol/offline2' max='30'/></iq>
--   result: <iq type='result'><offline2 xmlns='...' remaining='12'>
--             <message ...>...<delay xmlns='urn:xmpp:delay'/>
--               <offline xmlns='http://jabber.org/protocol/offline'><item node='KEY'/></offline>
--             </message> ... </offline2></iq>
--
-- The oldest max messages are returned; remaining counts those still stored after them.
-- Messages stay stored until the client deletes them by node with the XEP-0013 remove request:
--   <iq type='set'><offline xmlns='http://jabber.org/protocol/offline'>
--     <item action='remove' node='KEY'/>...</offline></iq>
-- (purge, and view by node, are answered too). Because the client deletes what it has
-- processed, mod_offline's flush of the whole store at initial presence is switched off here.

local st = require "util.stanza";
local datetime = require "util.datetime";

local xmlns_offline2 = "http://jabber.org/protocol/offline2";
local xmlns_offline = "http://jabber.org/protocol/offline";

local max_batch = module:get_option_number("offline2_max_batch", 100);
local offline_messages = module:open_store("offline", "archive");

module:depends("offline");
module:add_feature(xmlns_offline2);
module:add_feature(xmlns_offline);

local function count_stored(username)
	local iter, total = offline_messages:find(username, { total = true, limit = 0 });
	if not iter then return 0; end
	if total then return total; end
	local n = 0;
	for _ in iter do n = n + 1; end
	return n;
end

local function wrap(stanza, key, when, host)
	stanza.attr.xmlns = "jabber:client";
	stanza:tag("delay", { xmlns = "urn:xmpp:delay", from = host, stamp = datetime.datetime(when) }):up();
	stanza:tag("offline", { xmlns = xmlns_offline }):tag("item", { node = key }):up():up();
	return stanza;
end

local function handle_fetch(event)
	local origin, stanza = event.origin, event.stanza;
	if origin.type ~= "c2s" or not origin.username then
		origin.send(st.error_reply(stanza, "auth", "forbidden"));
		return true;
	end
	local request = stanza.tags[1];
	local max = tonumber(request.attr.max) or max_batch;
	if max < 1 then max = 1; end
	if max > max_batch then max = max_batch; end

	local username = origin.username;
	local total = count_stored(username);
	local iter, err = offline_messages:find(username, { limit = max });
	if not iter then
		module:log("error", "offline2: could not read the store of %s: %s", username, tostring(err));
		origin.send(st.error_reply(stanza, "wait", "internal-server-error"));
		return true;
	end
	local batch = st.stanza("offline2", { xmlns = xmlns_offline2 });
	local sent = 0;
	for key, message, when in iter do
		batch:add_direct_child(wrap(message, key, when, origin.host));
		sent = sent + 1;
	end
	local remaining = total - sent;
	if remaining < 0 then remaining = 0; end
	batch.attr.remaining = tostring(remaining);
	local reply = st.reply(stanza):add_child(batch);
	module:log("debug", "offline2: %d messages to %s, %d remaining", sent, username, remaining);
	origin.send(reply);
	return true;
end

local function handle_offline_get(event)
	-- XEP-0013 view: <item action='view' node='KEY'/> sends the message(s) again.
	local origin, stanza = event.origin, event.stanza;
	if origin.type ~= "c2s" or not origin.username then return; end
	local request = stanza.tags[1];
	for item in request:childtags("item") do
		if item.attr.action == "view" and item.attr.node then
			local iter = offline_messages:find(origin.username, { key = item.attr.node });
			if iter then
				for key, message, when in iter do
					message.attr.to = origin.full_jid;
					origin.send(wrap(message, key, when, origin.host));
				end
			end
		end
	end
	origin.send(st.reply(stanza));
	return true;
end

local function handle_offline_set(event)
	local origin, stanza = event.origin, event.stanza;
	if origin.type ~= "c2s" or not origin.username then
		origin.send(st.error_reply(stanza, "auth", "forbidden"));
		return true;
	end
	local request = stanza.tags[1];
	local username = origin.username;
	if request:get_child("purge") then
		offline_messages:delete(username);
		origin.send(st.reply(stanza));
		return true;
	end
	local removed = 0;
	for item in request:childtags("item") do
		if item.attr.action == "remove" and item.attr.node then
			local n = offline_messages:delete(username, { key = item.attr.node });
			if type(n) == "number" then removed = removed + n; end
		elseif item.attr.action == "view" and item.attr.node then
			local iter = offline_messages:find(username, { key = item.attr.node });
			if iter then
				for key, message, when in iter do
					message.attr.to = origin.full_jid;
					origin.send(wrap(message, key, when, origin.host));
				end
			end
		end
	end
	module:log("debug", "offline2: %d messages of %s removed", removed, username);
	origin.send(st.reply(stanza));
	return true;
end

for _, target in ipairs({ "self", "host" }) do
	module:hook("iq-get/" .. target .. "/" .. xmlns_offline2 .. ":offline2", handle_fetch);
	module:hook("iq-get/" .. target .. "/" .. xmlns_offline .. ":offline", handle_offline_get);
	module:hook("iq-set/" .. target .. "/" .. xmlns_offline .. ":offline", handle_offline_set);
end

-- The client fetches and deletes stored messages itself; mod_offline's flush at initial
-- presence (priority -1) would hand them over without their nodes and drop them from the store.
module:hook("message/offline/broadcast", function (event)
	event.origin.log("debug", "offline2: messages stay stored until the client fetches them");
	return true;
end, 10);
