//! sylinkcore: the agent's native core. Every entry point takes JSON text (classifyPacket takes
//! the raw packet bytes) and answers JSON text; failures answer `{"error": "message"}`.

mod audit;
mod feeds;
mod heartbeat;
mod licence;
mod network;
mod scoring;
mod util;

use std::ffi::{c_char, c_void, CStr};
use std::panic::{catch_unwind, AssertUnwindSafe};
use std::ptr;

use serde_json::{json, Value};

// ───────── Minimal JNI (no `jni` crate): just the table slots we use ─────────

type JObject = *mut c_void;
/// `JNIEnv*` is a pointer to a pointer to the function table.
type JniEnv = *mut *const *const c_void;

const NEW_STRING_UTF: usize = 167;
const GET_STRING_UTF_CHARS: usize = 169;
const RELEASE_STRING_UTF_CHARS: usize = 170;
const GET_ARRAY_LENGTH: usize = 171;
const GET_BYTE_ARRAY_REGION: usize = 200;

unsafe fn slot(env: JniEnv, index: usize) -> *const c_void {
    *(*env).add(index)
}

unsafe fn jstring_to_string(env: JniEnv, s: JObject) -> Option<String> {
    if s.is_null() {
        return None;
    }
    type GetChars = unsafe extern "system" fn(JniEnv, JObject, *mut u8) -> *const c_char;
    type ReleaseChars = unsafe extern "system" fn(JniEnv, JObject, *const c_char);
    let get: GetChars = std::mem::transmute(slot(env, GET_STRING_UTF_CHARS));
    let release: ReleaseChars = std::mem::transmute(slot(env, RELEASE_STRING_UTF_CHARS));
    let chars = get(env, s, ptr::null_mut());
    if chars.is_null() {
        return None;
    }
    let text = util::from_modified_utf8(CStr::from_ptr(chars).to_bytes());
    release(env, s, chars);
    Some(text)
}

unsafe fn byte_array_to_vec(env: JniEnv, arr: JObject) -> Vec<u8> {
    if arr.is_null() {
        return Vec::new();
    }
    type GetLength = unsafe extern "system" fn(JniEnv, JObject) -> i32;
    type GetRegion = unsafe extern "system" fn(JniEnv, JObject, i32, i32, *mut i8);
    let len: GetLength = std::mem::transmute(slot(env, GET_ARRAY_LENGTH));
    let region: GetRegion = std::mem::transmute(slot(env, GET_BYTE_ARRAY_REGION));
    let n = len(env, arr).max(0);
    let mut buf = vec![0u8; n as usize];
    if n > 0 {
        region(env, arr, 0, n, buf.as_mut_ptr() as *mut i8);
    }
    buf
}

unsafe fn new_jstring(env: JniEnv, text: &str) -> JObject {
    type NewString = unsafe extern "system" fn(JniEnv, *const c_char) -> JObject;
    let new: NewString = std::mem::transmute(slot(env, NEW_STRING_UTF));
    let mut bytes = util::to_modified_utf8(text);
    bytes.push(0);
    new(env, bytes.as_ptr() as *const c_char)
}

fn error_json(msg: &str) -> String {
    json!({ "error": msg }).to_string()
}

fn panic_message(p: Box<dyn std::any::Any + Send>) -> String {
    let detail = p
        .downcast_ref::<&str>()
        .map(|s| s.to_string())
        .or_else(|| p.downcast_ref::<String>().cloned())
        .unwrap_or_else(|| "unknown panic".into());
    format!("internal error: {detail}")
}

/// Runs a JSON call without letting a panic reach the JVM.
fn run(input: Option<String>, call: fn(&str) -> Result<Value, String>) -> String {
    let Some(input) = input else {
        return error_json("could not read the request string");
    };
    match catch_unwind(AssertUnwindSafe(|| call(&input))) {
        Ok(Ok(v)) => v.to_string(),
        Ok(Err(e)) => error_json(&e),
        Err(p) => error_json(&panic_message(p)),
    }
}

macro_rules! json_entry {
    ($name:ident, $call:path) => {
        #[no_mangle]
        pub unsafe extern "system" fn $name(env: JniEnv, _this: JObject, req: JObject) -> JObject {
            let input = catch_unwind(AssertUnwindSafe(|| jstring_to_string(env, req))).ok().flatten();
            new_jstring(env, &run(input, $call))
        }
    };
}

#[no_mangle]
pub unsafe extern "system" fn Java_fr_galvavex_edrmobile_core_RustCore_versionNative(
    env: JniEnv,
    _this: JObject,
) -> JObject {
    new_jstring(env, &json!({ "version": env!("CARGO_PKG_VERSION") }).to_string())
}

#[no_mangle]
pub unsafe extern "system" fn Java_fr_galvavex_edrmobile_core_RustCore_networkClassifyPacketNative(
    env: JniEnv,
    _this: JObject,
    packet: JObject,
) -> JObject {
    let out = match catch_unwind(AssertUnwindSafe(|| {
        network::classify_packet(&byte_array_to_vec(env, packet))
    })) {
        Ok(v) => v.to_string(),
        Err(p) => error_json(&panic_message(p)),
    };
    new_jstring(env, &out)
}

#[no_mangle]
pub unsafe extern "system" fn Java_fr_galvavex_edrmobile_core_RustCore_heartbeatTickNative(
    env: JniEnv,
    _this: JObject,
    req: JObject,
) -> JObject {
    // HeartbeatOutcome needs `success`, so every failure here is a failed outcome.
    let out = match catch_unwind(AssertUnwindSafe(|| {
        match jstring_to_string(env, req) {
            Some(s) => heartbeat::tick(&s),
            None => heartbeat::failure("could not read the request string"),
        }
    })) {
        Ok(v) => v.to_string(),
        Err(p) => heartbeat::failure(&panic_message(p)).to_string(),
    };
    new_jstring(env, &out)
}

json_entry!(Java_fr_galvavex_edrmobile_core_RustCore_analyzeAppNative, scoring::analyze_app);
json_entry!(Java_fr_galvavex_edrmobile_core_RustCore_devicePostureEvaluateNative, scoring::evaluate_posture);
json_entry!(Java_fr_galvavex_edrmobile_core_RustCore_licenseReadStatusNative, licence::read_status);
json_entry!(Java_fr_galvavex_edrmobile_core_RustCore_licenseStartTrialNative, licence::start_trial);
json_entry!(Java_fr_galvavex_edrmobile_core_RustCore_networkSetBlocklistNative, network::set_blocklist);
json_entry!(Java_fr_galvavex_edrmobile_core_RustCore_networkClassifyDomainNative, network::classify_domain_call);
json_entry!(Java_fr_galvavex_edrmobile_core_RustCore_networkIsolationSetNative, network::isolation_set);
json_entry!(Java_fr_galvavex_edrmobile_core_RustCore_networkSetBlocklistSignedNative, feeds::blocklist_apply_signed);
json_entry!(Java_fr_galvavex_edrmobile_core_RustCore_iocsApplySignedNative, feeds::iocs_apply_signed);
json_entry!(Java_fr_galvavex_edrmobile_core_RustCore_iocsMatchNative, feeds::iocs_match);
json_entry!(Java_fr_galvavex_edrmobile_core_RustCore_ipBlocklistApplySignedNative, feeds::ip_blocklist_apply_signed);
json_entry!(Java_fr_galvavex_edrmobile_core_RustCore_ipBlocklistMatchNative, feeds::ip_blocklist_match);
json_entry!(Java_fr_galvavex_edrmobile_core_RustCore_reputationApplySignedNative, feeds::reputation_apply_signed);
json_entry!(Java_fr_galvavex_edrmobile_core_RustCore_reputationLookupNative, feeds::reputation_lookup);
json_entry!(Java_fr_galvavex_edrmobile_core_RustCore_cveApplySignedNative, feeds::cve_apply_signed);
json_entry!(Java_fr_galvavex_edrmobile_core_RustCore_cveLookupNative, feeds::cve_lookup);
json_entry!(Java_fr_galvavex_edrmobile_core_RustCore_heartbeatAckFeedPullNative, heartbeat::ack_blocklist);
json_entry!(Java_fr_galvavex_edrmobile_core_RustCore_heartbeatAckFeedPullTypedNative, heartbeat::ack_typed);
json_entry!(Java_fr_galvavex_edrmobile_core_RustCore_inventoryWriteSnapshotNative, audit::inventory_write_snapshot);
json_entry!(Java_fr_galvavex_edrmobile_core_RustCore_auditInitNative, audit::init);
json_entry!(Java_fr_galvavex_edrmobile_core_RustCore_auditRecordDlpChangeNative, audit::record_dlp_change);
