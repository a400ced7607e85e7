-- mod_bubbleitems: the app's discovery of its groups on the PubSub service
-- (org.jivesoftware.smackx.bubblediscovery.BubbleDiscoverManager / BubbleDiscoverItemsIQProvider).
--
--   get:    <iq type='get' to='pubsub.messenger.example'>
--             <query xmlns='http://jabber.org/protocol/disco#bubbleitems'/></iq>
--   result: <query xmlns='...'>
--             <item node='MAIN'><topic topic='MAIN_SUB'/>...</item>...</query>
--
-- A group is a node named by its uid; a sub-chat (topic) of a group is a node named
-- "<group uid>_<uid>". Listed are the group nodes the asking user is affiliated with (owner,
-- publisher or member), each with the topic nodes of that group the user is affiliated with.

local st = require "util.stanza";
local jid_bare = require "util.jid".bare;

local xmlns_bubbleitems = "http://jabber.org/protocol/disco#bubbleitems";

local mod_pubsub = module:depends("pubsub");

local member_affiliations = { owner = true, publisher = true, member = true, publish_only = true };

local function is_member(node_obj, jid)
	local aff = node_obj.affiliations and node_obj.affiliations[jid];
	return aff ~= nil and member_affiliations[aff] == true;
end

module:add_feature(xmlns_bubbleitems);

module:hook("iq-get/host/" .. xmlns_bubbleitems .. ":query", function (event)
	local origin, stanza = event.origin, event.stanza;
	local service = mod_pubsub.get_service();
	local user = jid_bare(stanza.attr.from);

	local groups, topics = {}, {};
	for name, node_obj in pairs(service.nodes) do
		if is_member(node_obj, user) then
			local main = name:match("^([^_]+)_");
			if main then
				topics[main] = topics[main] or {};
				table.insert(topics[main], name);
			else
				table.insert(groups, name);
			end
		end
	end
	table.sort(groups);

	local reply = st.reply(stanza):tag("query", { xmlns = xmlns_bubbleitems });
	for _, group in ipairs(groups) do
		reply:tag("item", { node = group });
		local subs = topics[group] or {};
		table.sort(subs);
		for _, sub in ipairs(subs) do
			reply:tag("topic", { topic = sub }):up();
		end
		reply:up();
	end
	origin.send(reply);
	return true;
end);
