//! In-memory DNS blocklist, domain / packet classification and network isolation.

use std::sync::Mutex;

use serde::{Deserialize, Serialize};
use serde_json::{json, Value};

use crate::util::{lock, parse};

#[derive(Deserialize, Serialize, Clone)]
pub struct BlocklistRule {
    pub pattern: String,
    pub action: String,
    #[serde(default)]
    pub category: Option<String>,
}

struct LoadedRule {
    /// Lower case, without a leading `*.` or trailing dot.
    key: String,
    rule: BlocklistRule,
}

static RULES: Mutex<Vec<LoadedRule>> = Mutex::new(Vec::new());
static ISOLATION: Mutex<bool> = Mutex::new(false);

fn normalize(name: &str) -> String {
    let n = name.trim().trim_end_matches('.');
    let n = n.strip_prefix("*.").unwrap_or(n);
    n.to_ascii_lowercase()
}

/// Replaces the in-memory rules; returns how many were loaded (rules with an empty pattern are
/// dropped).
pub fn replace_rules(rules: Vec<BlocklistRule>) -> usize {
    let loaded: Vec<LoadedRule> = rules
        .into_iter()
        .map(|rule| LoadedRule { key: normalize(&rule.pattern), rule })
        .filter(|r| !r.key.is_empty())
        .collect();
    let n = loaded.len();
    *lock(&RULES) = loaded;
    n
}

#[derive(Deserialize)]
struct BlocklistUpdate {
    rules: Vec<BlocklistRule>,
}

pub fn set_blocklist(input: &str) -> Result<Value, String> {
    let update: BlocklistUpdate = parse(input)?;
    Ok(json!({ "loaded": replace_rules(update.rules) }))
}

pub fn classify_domain(domain: &str) -> Value {
    if *lock(&ISOLATION) {
        return json!({ "action": "block", "domain": domain, "category": "isolation" });
    }
    let name = normalize(domain);
    if name.is_empty() {
        return json!({ "action": "allow", "domain": domain });
    }
    let rules = lock(&RULES);
    let best = rules
        .iter()
        .filter(|r| {
            name == r.key
                || (name.len() > r.key.len()
                    && name.ends_with(r.key.as_str())
                    && name.as_bytes()[name.len() - r.key.len() - 1] == b'.')
        })
        .max_by_key(|r| r.key.len());
    match best {
        Some(r) => {
            let mut out = json!({
                "action": r.rule.action,
                "domain": domain,
                "matched_pattern": r.rule.pattern,
            });
            if let Some(c) = &r.rule.category {
                out["category"] = json!(c);
            }
            out
        }
        None => json!({ "action": "allow", "domain": domain }),
    }
}

/// networkClassifyDomainNative gets the domain itself, not JSON.
pub fn classify_domain_call(domain: &str) -> Result<Value, String> {
    Ok(classify_domain(domain))
}

/// IPv4 + UDP to port 53 + one DNS question: classify its name. Anything else is allowed.
pub fn classify_packet(p: &[u8]) -> Value {
    match dns_qname(p) {
        Some(name) => classify_domain(&name),
        None => json!({ "action": "allow" }),
    }
}

fn dns_qname(p: &[u8]) -> Option<String> {
    if p.len() < 20 || p[0] >> 4 != 4 || p[9] != 17 {
        return None;
    }
    let ihl = ((p[0] & 0x0f) as usize) * 4;
    let total = (u16::from_be_bytes([p[2], p[3]]) as usize).min(p.len());
    // Fragments (MF set or a non-zero offset) cannot be parsed on their own.
    if ihl < 20 || u16::from_be_bytes([p[6], p[7]]) & 0x3fff != 0 || total < ihl + 8 {
        return None;
    }
    let udp = &p[ihl..total];
    if u16::from_be_bytes([udp[2], udp[3]]) != 53 {
        return None;
    }
    let dns = &udp[8..];
    if dns.len() < 12 || u16::from_be_bytes([dns[4], dns[5]]) != 1 {
        return None;
    }
    let mut labels: Vec<&str> = Vec::new();
    let mut i = 12;
    loop {
        let len = *dns.get(i)? as usize;
        i += 1;
        if len == 0 {
            break;
        }
        // No compression pointer is expected in a question; 64..=255 is malformed.
        if len > 63 {
            return None;
        }
        let label = std::str::from_utf8(dns.get(i..i + len)?).ok()?;
        labels.push(label);
        i += len;
        if i > 12 + 255 {
            return None;
        }
    }
    // QTYPE and QCLASS must follow the name.
    dns.get(i..i + 4)?;
    if labels.is_empty() {
        return None;
    }
    Some(labels.join("."))
}

#[derive(Deserialize)]
struct IsolationRequest {
    enabled: bool,
    #[serde(default)]
    triggered_by: Option<String>,
}

pub fn isolation_set(input: &str) -> Result<Value, String> {
    let req: IsolationRequest = parse(input)?;
    let changed = {
        let mut state = lock(&ISOLATION);
        let changed = *state != req.enabled;
        *state = req.enabled;
        changed
    };
    // Best effort: a failed audit write must not hide the isolation change that already happened.
    let _ = crate::audit::append_if_open(json!({
        "type": "network_isolation",
        "enabled": req.enabled,
        "triggered_by": req.triggered_by,
    }));
    Ok(json!({ "enabled": req.enabled, "changed": changed }))
}
