//! Audit log (`audit.jsonl` in data_dir, one JSON event per line) and the inventory snapshot
//! (`inventory.json`).

use std::fs::{self, OpenOptions};
use std::io::Write;
use std::path::{Path, PathBuf};
use std::sync::Mutex;

use serde::Deserialize;
use serde_json::{json, Value};

use crate::util::{data_path, lock, now_secs, parse, rfc3339, write_json};

pub const AUDIT_FILE: &str = "audit.jsonl";
pub const INVENTORY_FILE: &str = "inventory.json";

/// The audit log opened by auditInit. The same lock guards every read or rewrite of an audit file.
static AUDIT: Mutex<Option<PathBuf>> = Mutex::new(None);

fn append_line(path: &Path, mut event: Value) -> Result<(), String> {
    event["ts"] = json!(rfc3339(now_secs()));
    let mut line = event.to_string();
    line.push('\n');
    OpenOptions::new()
        .create(true)
        .append(true)
        .open(path)
        .and_then(|mut f| f.write_all(line.as_bytes()))
        .map_err(|e| format!("cannot write audit log: {e}"))
}

/// Appends an event when auditInit has run; returns whether it was recorded.
pub fn append_if_open(event: Value) -> Result<bool, String> {
    let guard = lock(&AUDIT);
    match guard.as_ref() {
        Some(path) => append_line(path, event).map(|_| true),
        None => Ok(false),
    }
}

#[derive(Deserialize)]
struct AuditInitRequest {
    data_dir: String,
}

pub fn init(input: &str) -> Result<Value, String> {
    let req: AuditInitRequest = parse(input)?;
    let path = data_path(&req.data_dir, AUDIT_FILE)?;
    fs::create_dir_all(&req.data_dir).map_err(|e| format!("cannot create data_dir: {e}"))?;
    OpenOptions::new()
        .create(true)
        .append(true)
        .open(&path)
        .map_err(|e| format!("cannot open audit log: {e}"))?;
    *lock(&AUDIT) = Some(path);
    Ok(json!({ "ok": true }))
}

#[derive(Deserialize)]
struct DlpAuditRequest {
    policy: String,
    enabled: bool,
    #[serde(default)]
    triggered_by: Option<String>,
}

pub fn record_dlp_change(input: &str) -> Result<Value, String> {
    let req: DlpAuditRequest = parse(input)?;
    let event = json!({
        "type": "dlp",
        "policy": req.policy,
        "enabled": req.enabled,
        "triggered_by": req.triggered_by,
    });
    if !append_if_open(event)? {
        return Err("audit store not initialised".into());
    }
    Ok(json!({ "ok": true }))
}

/// The events waiting in data_dir's audit log, and how many bytes of the file they cover.
pub fn pending_events(data_dir: &str) -> (Vec<Value>, usize) {
    let _guard = lock(&AUDIT);
    let Ok(path) = data_path(data_dir, AUDIT_FILE) else { return (Vec::new(), 0) };
    let Ok(bytes) = fs::read(&path) else { return (Vec::new(), 0) };
    // Only whole lines: an event being appended right now stays for the next heartbeat.
    let covered = bytes.iter().rposition(|b| *b == b'\n').map(|i| i + 1).unwrap_or(0);
    let events = String::from_utf8_lossy(&bytes[..covered])
        .lines()
        .filter_map(|l| serde_json::from_str(l).ok())
        .collect();
    (events, covered)
}

/// Drops the first `covered` bytes (the events already delivered) from data_dir's audit log.
pub fn clear_sent(data_dir: &str, covered: usize) {
    if covered == 0 {
        return;
    }
    let _guard = lock(&AUDIT);
    let Ok(path) = data_path(data_dir, AUDIT_FILE) else { return };
    if let Ok(bytes) = fs::read(&path) {
        let rest = bytes.get(covered..).unwrap_or(&[]);
        let _ = crate::util::write_atomic(&path, rest);
    }
}

#[derive(Deserialize)]
struct InventoryWriteReq {
    data_dir: String,
    snapshot: Value,
}

pub fn inventory_write_snapshot(input: &str) -> Result<Value, String> {
    let req: InventoryWriteReq = parse(input)?;
    if !req.snapshot.is_object() {
        return Err("snapshot must be a JSON object".into());
    }
    let path = data_path(&req.data_dir, INVENTORY_FILE)?;
    let written = write_json(&path, &req.snapshot)?;
    Ok(json!({ "bytes_written": written, "path": path.to_string_lossy() }))
}
