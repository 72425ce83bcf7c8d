//! Licence status and the trial record (`trial.json` in data_dir).

use serde::{Deserialize, Serialize};
use serde_json::{json, Value};

use crate::util::{data_path, now_secs, parse, read_json, rfc3339, write_json};

const CONFIG_FILE: &str = "galvavex_config.json";
const TRIAL_FILE: &str = "trial.json";
const DEFAULT_TRIAL_DAYS: i64 = 30;
const DAY: i64 = 86_400;

#[derive(Serialize, Deserialize)]
struct TrialRecord {
    system_uuid: String,
    agent_version: String,
    started_at: i64,
    expires_at: i64,
}

#[derive(Deserialize)]
struct ReadStatusRequest {
    data_dir: String,
    #[serde(default)]
    system_uuid: String,
}

#[derive(Deserialize)]
struct StartTrialRequest {
    data_dir: String,
    system_uuid: String,
    #[serde(default)]
    agent_version: String,
    duration_days: Option<i64>,
}

fn days_left(expires_at: i64, now: i64) -> i64 {
    ((expires_at - now).max(0) + DAY - 1) / DAY
}

pub fn read_status(input: &str) -> Result<Value, String> {
    let req: ReadStatusRequest = parse(input)?;
    if req.data_dir.trim().is_empty() {
        return Ok(json!({ "kind": "none" }));
    }
    let config: Option<Value> = read_json(&data_path(&req.data_dir, CONFIG_FILE)?);
    let has_key = config
        .as_ref()
        .and_then(|c| c.get("api_key"))
        .and_then(Value::as_str)
        .map(|k| !k.trim().is_empty())
        .unwrap_or(false);
    if has_key {
        return Ok(json!({ "kind": "paid" }));
    }
    let trial: Option<TrialRecord> = read_json(&data_path(&req.data_dir, TRIAL_FILE)?);
    Ok(match trial {
        Some(t) if !req.system_uuid.is_empty() && t.system_uuid == req.system_uuid => {
            let now = now_secs();
            if now < t.expires_at {
                json!({ "kind": "trial", "days_remaining": days_left(t.expires_at, now) })
            } else {
                json!({ "kind": "trial_expired", "days_remaining": 0 })
            }
        }
        _ => json!({ "kind": "none" }),
    })
}

pub fn start_trial(input: &str) -> Result<Value, String> {
    let req: StartTrialRequest = parse(input)?;
    if req.system_uuid.trim().is_empty() {
        return Err("system_uuid is empty".into());
    }
    let days = req.duration_days.unwrap_or(DEFAULT_TRIAL_DAYS);
    if days < 0 {
        return Err("duration_days is negative".into());
    }
    let path = data_path(&req.data_dir, TRIAL_FILE)?;
    // One trial per installation, whatever uuid asked for it.
    if path.exists() {
        return Err("trial already started".into());
    }
    let now = now_secs();
    let record = TrialRecord {
        system_uuid: req.system_uuid,
        agent_version: req.agent_version,
        started_at: now,
        expires_at: now + days * DAY,
    };
    write_json(&path, &record)?;
    Ok(json!({
        "expires_at": rfc3339(record.expires_at),
        "days_remaining": days_left(record.expires_at, now),
    }))
}
