-- mod_pubsub_groups: the rules the app's groups expect from the PubSub service
-- (core/manager/pubsub/PubSubGroupChatManager). Loaded on the pubsub component next to mod_pubsub.
--
-- 1. Any user of the server may create a node (a group, or a topic "<group>_<uid>").
-- 2. Members get the group's messages without subscribing: whoever is made owner, publisher or
--    member of a node is subscribed to it (bare JID), and loses the subscription when the
--    affiliation is taken away (none/outcast).
-- 3. The group description is the node option pubsub#metadata (a JSON text set at creation and
--    by node configuration); disco#info of the node returns it in a data form of type "form".
-- 4. The member list: an affiliated user's <affiliations node='...'/> get in the plain pubsub
--    namespace is answered with every affiliation of that node, each with its jid.

local st = require "util.stanza";
local jid_bare = require "util.jid".bare;

local xmlns_pubsub = "http://jabber.org/protocol/pubsub";

local mod_pubsub = module:depends("pubsub");

local member_affiliations = { owner = true, publisher = true, member = true, publish_only = true };
local smack_affiliations = { owner = true, publisher = true, member = true, none = true, outcast = true };

local function copy(t)
	local c = {};
	for k, v in pairs(t) do
		c[k] = type(v) == "table" and copy(v) or v;
	end
	return c;
end

-- The node option for the description, added to mod_pubsub's node configuration form.
local function add_metadata_field()
	local lib_pubsub;
	for i = 1, 64 do
		local name, value = debug.getupvalue(mod_pubsub.handle_pubsub_iq, i);
		if not name then break; end
		if name == "lib_pubsub" then lib_pubsub = value; break; end
	end
	if not lib_pubsub or not lib_pubsub.node_config_form then
		module:log("error", "pubsub_groups: mod_pubsub's node configuration form not found");
		return;
	end
	for _, field in ipairs(lib_pubsub.node_config_form) do
		if field.var == "pubsub#metadata" then return; end
	end
	table.insert(lib_pubsub.node_config_form, {
		type = "text-single";
		name = "metadata";
		var = "pubsub#metadata";
		label = "Group description (JSON)";
	});
end

local function setup(service)
	if service.groups_rules then return; end
	service.groups_rules = true;

	local capabilities = copy(service.config.capabilities);
	capabilities.none.create = true;
	capabilities.member.create = true;
	capabilities.publisher.create = true;
	service.config.capabilities = capabilities;

	local set_affiliation = service.set_affiliation;
	function service:set_affiliation(node, actor, jid, affiliation)
		local bare = self.config.normalize_jid(jid);
		local node_obj = self.nodes[node];
		-- util.pubsub subscribes anew whom it may not keep subscribed (an outcast of a whitelist
		-- node) and refuses that: the subscription goes first.
		if node_obj and not member_affiliations[affiliation] and node_obj.subscribers[bare] ~= nil
		and self:may(node, actor, "set_affiliation") then
			self:remove_subscription(node, true, bare);
		end
		local ok, err = set_affiliation(self, node, actor, jid, affiliation);
		if not ok then return ok, err; end
		local subscribed = node_obj and node_obj.subscribers[bare] ~= nil;
		if member_affiliations[affiliation] and not subscribed then
			self:add_subscription(node, true, bare);
		elseif not member_affiliations[affiliation] and subscribed then
			self:remove_subscription(node, true, bare);
		end
		return true;
	end
end

module:hook_global("server-started", function () setup(mod_pubsub.get_service()); end);
function module.load()
	add_metadata_field();
	local service = mod_pubsub.get_service and mod_pubsub.get_service();
	if service then setup(service); end
end

-- Whatever service object mod_pubsub holds when a stanza arrives gets the rules.
module:hook("iq/host", function () setup(mod_pubsub.get_service()); end, 1000);

module:hook("host-disco-info-node", function (event)
	if not event.exists then return; end
	local node_obj = mod_pubsub.get_service().nodes[event.node];
	if not node_obj then return; end
	local metadata = node_obj.config and node_obj.config.metadata;
	event.reply:tag("x", { xmlns = "jabber:x:data", type = "form" })
		:tag("field", { var = "FORM_TYPE", type = "hidden" })
			:text_tag("value", xmlns_pubsub .. "#node_config"):up()
		:tag("field", { var = "pubsub#metadata", type = "text-single" });
	if metadata then
		event.reply:text_tag("value", metadata);
	end
	event.reply:up():up();
end, -10);

module:hook("iq-get/host/" .. xmlns_pubsub .. ":pubsub", function (event)
	local origin, stanza = event.origin, event.stanza;
	local affiliations = stanza.tags[1]:get_child("affiliations");
	if not affiliations or not affiliations.attr.node then return; end
	local service = mod_pubsub.get_service();
	setup(service);
	local node = affiliations.attr.node;
	local node_obj = service.nodes[node];
	if not node_obj then
		origin.send(st.error_reply(stanza, "cancel", "item-not-found"));
		return true;
	end
	local actor = jid_bare(stanza.attr.from);
	if not member_affiliations[node_obj.affiliations[actor] or "none"]
	and not service:may(node, stanza.attr.from, "set_affiliation") then
		origin.send(st.error_reply(stanza, "auth", "forbidden"));
		return true;
	end
	local reply = st.reply(stanza)
		:tag("pubsub", { xmlns = xmlns_pubsub })
			:tag("affiliations", { node = node });
	local jids = {};
	for jid in pairs(node_obj.affiliations) do table.insert(jids, jid); end
	table.sort(jids);
	for _, jid in ipairs(jids) do
		local aff = node_obj.affiliations[jid];
		if smack_affiliations[aff] then
			reply:tag("affiliation", { jid = jid, node = node, affiliation = aff }):up();
		end
	end
	origin.send(reply);
	return true;
end, 10);

