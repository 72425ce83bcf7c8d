//! Signed feeds (verify, apply, keep in data_dir) and the lookups that read them back.
//!
//! Files in data_dir: `iocs.json`, `ip_blocklist.json`, `reputation.json`, `cves.json`, each
//! `{"feed_type", "version", "trust", "entries": [...]}`. The blocklist feed stays in memory.

use std::net::IpAddr;

use serde::de::DeserializeOwned;
use serde::{Deserialize, Serialize};
use serde_json::{json, Value};

use crate::network::{replace_rules, BlocklistRule};
use crate::util::{data_path, hex_decode, parse, read_json, verify_ed25519, write_json, PubKey};

const IOC_FILE: &str = "iocs.json";
const IP_FILE: &str = "ip_blocklist.json";
const REPUTATION_FILE: &str = "reputation.json";
const CVE_FILE: &str = "cves.json";

#[derive(Deserialize)]
struct ApplyRequest {
    #[serde(default)]
    data_dir: Option<String>,
    feed: Value,
    #[serde(default)]
    pubkeys: Vec<PubKey>,
    #[serde(default)]
    trust: Option<String>,
}

#[derive(Deserialize)]
struct Envelope {
    feed_type: String,
    version: i64,
    payload: Value,
    #[serde(default)]
    key_id: Option<String>,
    #[serde(default)]
    signature: Option<String>,
}

#[derive(Deserialize, Serialize)]
struct Stored<T> {
    #[serde(default)]
    feed_type: String,
    #[serde(default)]
    version: i64,
    #[serde(default)]
    trust: String,
    entries: Vec<T>,
}

struct Accepted<T> {
    data_dir: Option<String>,
    version: i64,
    trust: &'static str,
    entries: Vec<T>,
}

/// Checks the envelope against the call's feed type and the trust policy, then parses the
/// payload's entries.
fn accept<T: DeserializeOwned>(input: &str, feed_type: &str) -> Result<Accepted<T>, String> {
    let req: ApplyRequest = parse(input)?;
    // The feed is normally an object; a JSON string holding the object is accepted too.
    let feed = match req.feed {
        Value::String(s) => serde_json::from_str(&s).map_err(|e| format!("invalid feed: {e}"))?,
        v => v,
    };
    let env: Envelope = serde_json::from_value(feed).map_err(|e| format!("invalid feed: {e}"))?;
    if env.feed_type != feed_type {
        return Err(format!("feed_type mismatch: expected {feed_type}, got {}", env.feed_type));
    }
    let strict = match req.trust.as_deref().unwrap_or("permissive") {
        "permissive" => false,
        "strict" => true,
        other => return Err(format!("unknown trust policy: {other}")),
    };
    for k in &req.pubkeys {
        if hex_decode(&k.public_key_hex).map(|b| b.len()) != Some(32) {
            return Err(format!("invalid public key for key_id {}", k.key_id));
        }
    }
    let payload = match env.payload {
        Value::String(s) => s,
        other => other.to_string(),
    };
    let signature = env.signature.as_deref().map(str::trim).filter(|s| !s.is_empty());
    let trust = match signature {
        Some(sig) if !req.pubkeys.is_empty() => {
            if !verify_ed25519(&req.pubkeys, env.key_id.as_deref(), payload.as_bytes(), sig) {
                return Err("feed signature verification failed".into());
            }
            "verified"
        }
        Some(_) if strict => return Err("no pinned key to verify the feed (strict trust)".into()),
        None if strict => return Err("feed is not signed (strict trust)".into()),
        _ => "unverified",
    };
    #[derive(Deserialize)]
    struct Payload<T> {
        entries: Vec<T>,
    }
    let body: Payload<T> =
        serde_json::from_str(&payload).map_err(|e| format!("invalid feed payload: {e}"))?;
    Ok(Accepted { data_dir: req.data_dir, version: env.version, trust, entries: body.entries })
}

fn store<T: Serialize>(a: Accepted<T>, feed_type: &str, file: &str) -> Result<Value, String> {
    let dir = a.data_dir.ok_or("data_dir is missing")?;
    let path = data_path(&dir, file)?;
    let loaded = a.entries.len();
    let stored = Stored { feed_type: feed_type.into(), version: a.version, trust: a.trust.into(), entries: a.entries };
    write_json(&path, &stored)?;
    Ok(json!({ "loaded": loaded, "version": a.version, "trust": a.trust }))
}

fn entries<T: DeserializeOwned>(data_dir: &str, file: &str) -> Result<Vec<T>, String> {
    let stored: Option<Stored<T>> = read_json(&data_path(data_dir, file)?);
    Ok(stored.map(|s| s.entries).unwrap_or_default())
}

// ───────── Blocklist ─────────

pub fn blocklist_apply_signed(input: &str) -> Result<Value, String> {
    let a: Accepted<BlocklistRule> = accept(input, "blocklist")?;
    let loaded = replace_rules(a.entries);
    Ok(json!({ "loaded": loaded, "version": a.version, "trust": a.trust }))
}

// ───────── IOC hashes ─────────

#[derive(Deserialize, Serialize)]
struct IocEntry {
    sha256: String,
    #[serde(default)]
    package_name: Option<String>,
    #[serde(default)]
    source: Option<String>,
    #[serde(default)]
    category: Option<String>,
    #[serde(default)]
    first_seen: Option<String>,
}

pub fn iocs_apply_signed(input: &str) -> Result<Value, String> {
    let mut a: Accepted<IocEntry> = accept(input, "ioc_hashes")?;
    for e in &mut a.entries {
        e.sha256 = e.sha256.trim().to_ascii_lowercase();
    }
    store(a, "ioc_hashes", IOC_FILE)
}

#[derive(Deserialize)]
struct IocMatchRequest {
    data_dir: String,
    sha256: String,
}

pub fn iocs_match(input: &str) -> Result<Value, String> {
    let req: IocMatchRequest = parse(input)?;
    let wanted = req.sha256.trim().to_ascii_lowercase();
    let hit = entries::<IocEntry>(&req.data_dir, IOC_FILE)?
        .into_iter()
        .find(|e| !wanted.is_empty() && e.sha256.eq_ignore_ascii_case(&wanted));
    Ok(match hit {
        Some(e) => json!({
            "matched": true, "source": e.source, "category": e.category, "first_seen": e.first_seen,
        }),
        None => json!({ "matched": false }),
    })
}

// ───────── IP blocklist ─────────

#[derive(Deserialize, Serialize)]
struct IpEntry {
    pattern: String,
    #[serde(default)]
    source: Option<String>,
    #[serde(default)]
    category: Option<String>,
    #[serde(default)]
    first_seen: Option<String>,
}

/// An address or CIDR as (bits, address width, prefix length).
fn parse_net(pattern: &str) -> Option<(u128, u32, u32)> {
    let (addr, prefix) = match pattern.trim().split_once('/') {
        Some((a, p)) => (a, Some(p.parse::<u32>().ok()?)),
        None => (pattern.trim(), None),
    };
    let (bits, width) = match addr.parse::<IpAddr>().ok()? {
        IpAddr::V4(v4) => (u32::from(v4) as u128, 32),
        IpAddr::V6(v6) => (u128::from(v6), 128),
    };
    let prefix = prefix.unwrap_or(width);
    (prefix <= width).then_some((bits, width, prefix))
}

fn net_contains(net: (u128, u32, u32), ip: (u128, u32)) -> bool {
    let (bits, width, prefix) = net;
    if width != ip.1 {
        return false;
    }
    let shift = width - prefix;
    shift >= 128 || bits >> shift == ip.0 >> shift
}

pub fn ip_blocklist_apply_signed(input: &str) -> Result<Value, String> {
    let a: Accepted<IpEntry> = accept(input, "ip_blocklist")?;
    if let Some(bad) = a.entries.iter().find(|e| parse_net(&e.pattern).is_none()) {
        return Err(format!("invalid ip_blocklist pattern: {}", bad.pattern));
    }
    store(a, "ip_blocklist", IP_FILE)
}

#[derive(Deserialize)]
struct IpMatchRequest {
    data_dir: String,
    ip: String,
}

pub fn ip_blocklist_match(input: &str) -> Result<Value, String> {
    let req: IpMatchRequest = parse(input)?;
    let (bits, width, _) = parse_net(&req.ip)
        .filter(|n| n.1 == n.2)
        .ok_or_else(|| format!("invalid ip address: {}", req.ip))?;
    // The most specific pattern wins.
    let hit = entries::<IpEntry>(&req.data_dir, IP_FILE)?
        .into_iter()
        .filter_map(|e| parse_net(&e.pattern).map(|n| (n, e)))
        .filter(|(n, _)| net_contains(*n, (bits, width)))
        .max_by_key(|(n, _)| n.2);
    Ok(match hit {
        Some((_, e)) => json!({
            "matched": true, "source": e.source, "category": e.category,
            "first_seen": e.first_seen, "pattern": e.pattern,
        }),
        None => json!({ "matched": false }),
    })
}

// ───────── App reputation ─────────

#[derive(Deserialize, Serialize)]
struct ReputationEntry {
    package_name: String,
    #[serde(default)]
    version_code: Option<i64>,
    verdict: String,
    risk_score: i64,
    #[serde(default)]
    sources: Vec<String>,
}

pub fn reputation_apply_signed(input: &str) -> Result<Value, String> {
    let a: Accepted<ReputationEntry> = accept(input, "app_reputation")?;
    store(a, "app_reputation", REPUTATION_FILE)
}

#[derive(Deserialize)]
struct ReputationLookupRequest {
    data_dir: String,
    package_name: String,
    #[serde(default)]
    version_code: Option<i64>,
}

pub fn reputation_lookup(input: &str) -> Result<Value, String> {
    let req: ReputationLookupRequest = parse(input)?;
    // An entry for this exact version_code beats one that covers every version.
    let hit = entries::<ReputationEntry>(&req.data_dir, REPUTATION_FILE)?
        .into_iter()
        .filter(|e| e.package_name == req.package_name)
        .filter(|e| e.version_code.is_none() || e.version_code == req.version_code)
        .max_by_key(|e| e.version_code.is_some());
    Ok(match hit {
        Some(e) => json!({
            "matched": true, "verdict": e.verdict, "risk_score": e.risk_score, "sources": e.sources,
        }),
        None => json!({ "matched": false }),
    })
}

// ───────── CVE ─────────

#[derive(Deserialize, Serialize)]
struct CveEntry {
    cve_id: String,
    severity: String,
    #[serde(default)]
    cvss: Option<f64>,
    #[serde(default)]
    description: Option<String>,
    #[serde(default)]
    source: Option<String>,
    #[serde(default)]
    published_at: Option<String>,
    platform: String,
    #[serde(default)]
    os_versions: Vec<String>,
}

pub fn cve_apply_signed(input: &str) -> Result<Value, String> {
    let a: Accepted<CveEntry> = accept(input, "cve")?;
    store(a, "cve", CVE_FILE)
}

#[derive(Deserialize)]
struct CveLookupRequest {
    data_dir: String,
    platform: String,
    os_version: String,
}

pub fn cve_lookup(input: &str) -> Result<Value, String> {
    let req: CveLookupRequest = parse(input)?;
    let os = req.os_version.trim();
    let hits: Vec<Value> = entries::<CveEntry>(&req.data_dir, CVE_FILE)?
        .into_iter()
        .filter(|c| c.platform.eq_ignore_ascii_case(req.platform.trim()))
        .filter(|c| c.os_versions.iter().any(|v| v.trim() == os))
        .map(|c| {
            json!({
                "cve_id": c.cve_id, "severity": c.severity, "cvss": c.cvss,
                "description": c.description, "source": c.source, "published_at": c.published_at,
            })
        })
        .collect();
    Ok(json!({ "matched": !hits.is_empty(), "count": hits.len(), "cves": hits }))
}
