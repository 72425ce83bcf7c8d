//! Heartbeat to the SOC and feed acknowledgements.
//!
//! Files in data_dir: `feed_acks.json` ({feed_type: version}), `capabilities.json` (last
//! capability set, sorted), plus the shared `audit.jsonl`, `inventory.json` and
//! `agent_logs_pending.txt` (written by the app's collect_logs command).

use std::collections::{BTreeMap, BTreeSet};
use std::fs;
use std::time::Duration;

use serde::Deserialize;
use serde_json::{json, Map, Value};

use crate::audit::{clear_sent, pending_events, INVENTORY_FILE};
use crate::util::{data_path, parse, read_json, verify_ed25519, write_json, PubKey};

const ACKS_FILE: &str = "feed_acks.json";
const CAPS_FILE: &str = "capabilities.json";
const AGENT_LOGS_FILE: &str = "agent_logs_pending.txt";
const HEARTBEAT_PATH: &str = "/api/edr/agents/heartbeat";

#[derive(Deserialize)]
struct TickRequest {
    server_url: String,
    api_key: String,
    data_dir: String,
    #[serde(default)]
    drain_audit_log: bool,
    #[serde(default)]
    send_inventory: bool,
    #[serde(default)]
    pubkeys: Vec<PubKey>,
}

/// The request's fields that go to the SOC as they are.
const DEVICE_FIELDS: &[&str] = &[
    "agent_version", "platform", "system_uuid", "hostname", "battery_level", "thermal_state",
    "mdm_enrolled", "mdm_provider", "mdm_tier", "integrity_token", "posture",
];

#[derive(Deserialize, Default)]
#[serde(default)]
struct Reply {
    capabilities: Vec<String>,
    feeds: Vec<Value>,
    commands: Vec<Value>,
}

#[derive(Deserialize, Clone)]
struct Feed {
    feed_type: String,
    version: i64,
    #[serde(default)]
    url: String,
}

#[derive(Deserialize)]
struct Command {
    command_id: String,
    action: String,
    capability: String,
    #[serde(default)]
    params: BTreeMap<String, Value>,
    #[serde(default)]
    signature: Option<String>,
    #[serde(default)]
    key_id: Option<String>,
}

pub fn failure(error: &str) -> Value {
    json!({
        "success": false,
        "error": error,
        "capability_set_changed": false,
        "blocklist_update_needed": false,
        "feeds_to_pull": [],
        "commands_to_dispatch": [],
    })
}

pub fn tick(input: &str) -> Value {
    match run_tick(input) {
        Ok(v) => v,
        Err(e) => failure(&e),
    }
}

fn read_acks(data_dir: &str) -> BTreeMap<String, i64> {
    data_path(data_dir, ACKS_FILE).ok().and_then(|p| read_json(&p)).unwrap_or_default()
}

fn run_tick(input: &str) -> Result<Value, String> {
    let req: TickRequest = parse(input)?;
    let raw: Map<String, Value> = parse(input)?;
    let base = req.server_url.trim().trim_end_matches('/');
    if base.is_empty() {
        return Err("server_url is empty".into());
    }
    let dir = req.data_dir.as_str();

    // Body: device fields (never the api_key), acks, then what the flags and files allow.
    let mut body = Map::new();
    for key in DEVICE_FIELDS {
        body.insert((*key).into(), raw.get(*key).cloned().unwrap_or(Value::Null));
    }
    let acks = read_acks(dir);
    body.insert("acked_feeds".into(), json!(acks));
    let mut audit_covered = 0;
    if req.drain_audit_log {
        let (events, covered) = pending_events(dir);
        audit_covered = covered;
        body.insert("audit_events".into(), Value::Array(events));
    }
    if req.send_inventory {
        if let Some(inv) = data_path(dir, INVENTORY_FILE).ok().and_then(|p| read_json::<Value>(&p)) {
            body.insert("inventory".into(), inv);
        }
    }
    let logs_path = data_path(dir, AGENT_LOGS_FILE).ok();
    let logs = logs_path.as_ref().and_then(|p| fs::read(p).ok());
    if let Some(bytes) = &logs {
        body.insert("agent_logs".into(), json!(String::from_utf8_lossy(bytes)));
    }

    let agent = ureq::AgentBuilder::new()
        .timeout_connect(Duration::from_secs(10))
        .timeout(Duration::from_secs(15))
        .redirects(0)
        .build();
    let response = agent
        .post(&format!("{base}{HEARTBEAT_PATH}"))
        .set("Authorization", &format!("Bearer {}", req.api_key))
        .set("Content-Type", "application/json")
        .set("Accept", "application/json")
        .send_string(&Value::Object(body).to_string());
    let response = match response {
        Ok(r) => r,
        Err(ureq::Error::Status(code, r)) => {
            let text = r.into_string().unwrap_or_default();
            let text: String = text.chars().take(200).collect();
            return Err(format!("heartbeat rejected: HTTP {code} {}", text.trim()));
        }
        Err(e) => return Err(format!("heartbeat transport error: {e}")),
    };
    let status = response.status();
    if !(200..300).contains(&status) {
        return Err(format!("heartbeat rejected: HTTP {status}"));
    }
    let text = response.into_string().map_err(|e| format!("heartbeat reply unreadable: {e}"))?;

    // The SOC has the data: drop what was delivered.
    clear_sent(dir, audit_covered);
    if let (Some(path), Some(sent)) = (&logs_path, &logs) {
        // Only if collect_logs has not written a newer snapshot meanwhile.
        if fs::read(path).ok().as_ref() == Some(sent) {
            let _ = fs::remove_file(path);
        }
    }

    let reply: Reply = if text.trim().is_empty() {
        Reply::default()
    } else {
        serde_json::from_str(&text).map_err(|e| format!("invalid heartbeat reply: {e}"))?
    };

    // Feeds newer than what was acked for their type.
    let feeds: Vec<Feed> = reply
        .feeds
        .into_iter()
        .filter_map(|f| serde_json::from_value::<Feed>(f).ok())
        .filter(|f| f.version > acks.get(&f.feed_type).copied().unwrap_or(0))
        .collect();
    let blocklist_update_needed = feeds.iter().any(|f| f.feed_type == "blocklist");

    // Capability set against the stored one.
    let new_caps: BTreeSet<String> = reply.capabilities.into_iter().collect();
    let caps_path = data_path(dir, CAPS_FILE)?;
    let old_caps: BTreeSet<String> = read_json(&caps_path).unwrap_or_default();
    let capability_set_changed = old_caps != new_caps;
    if capability_set_changed {
        write_json(&caps_path, &new_caps)?;
    }

    let commands: Vec<Value> = reply
        .commands
        .into_iter()
        .filter_map(|c| serde_json::from_value::<Command>(c).ok())
        .filter_map(|c| accept_command(c, &req.pubkeys))
        .collect();

    Ok(json!({
        "success": true,
        "capability_set_changed": capability_set_changed,
        "blocklist_update_needed": blocklist_update_needed,
        "feeds_to_pull": feeds.iter().map(|f| json!({
            "feed_type": f.feed_type, "version": f.version, "url": f.url,
        })).collect::<Vec<_>>(),
        "commands_to_dispatch": commands,
    }))
}

/// Param values as strings (a number or boolean becomes its JSON text).
fn param_string(v: &Value) -> String {
    match v {
        Value::String(s) => s.clone(),
        other => other.to_string(),
    }
}

/// With pinned keys, a command passes only if its signature verifies over
/// `command_id\naction\ncapability\n` + params sorted by key as `k=v` joined by `&`.
fn accept_command(c: Command, pubkeys: &[PubKey]) -> Option<Value> {
    let params: BTreeMap<String, String> =
        c.params.iter().map(|(k, v)| (k.clone(), param_string(v))).collect();
    if !pubkeys.is_empty() {
        let joined: Vec<String> = params.iter().map(|(k, v)| format!("{k}={v}")).collect();
        let msg = format!("{}\n{}\n{}\n{}", c.command_id, c.action, c.capability, joined.join("&"));
        let sig = c.signature.as_deref()?;
        if !verify_ed25519(pubkeys, c.key_id.as_deref(), msg.as_bytes(), sig) {
            return None;
        }
    }
    Some(json!({
        "command_id": c.command_id, "action": c.action, "capability": c.capability, "params": params,
    }))
}

// ───────── Feed acknowledgements ─────────

fn ack(data_dir: &str, feed_type: &str, version: i64) -> Result<Value, String> {
    if feed_type.trim().is_empty() {
        return Err("feed_type is empty".into());
    }
    let path = data_path(data_dir, ACKS_FILE)?;
    let mut acks = read_acks(data_dir);
    acks.insert(feed_type.to_string(), version);
    write_json(&path, &acks)?;
    Ok(json!({ "ok": true }))
}

#[derive(Deserialize)]
struct AckRequest {
    data_dir: String,
    version: i64,
}

#[derive(Deserialize)]
struct AckTypedRequest {
    data_dir: String,
    feed_type: String,
    version: i64,
}

pub fn ack_blocklist(input: &str) -> Result<Value, String> {
    let req: AckRequest = parse(input)?;
    ack(&req.data_dir, "blocklist", req.version)
}

pub fn ack_typed(input: &str) -> Result<Value, String> {
    let req: AckTypedRequest = parse(input)?;
    ack(&req.data_dir, &req.feed_type, req.version)
}
