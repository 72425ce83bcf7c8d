//! Shared helpers: request parsing, files in data_dir, time, hex, Ed25519, JNI string encoding.

use std::fs;
use std::path::{Path, PathBuf};
use std::sync::{Mutex, MutexGuard};
use std::time::{SystemTime, UNIX_EPOCH};

use serde::de::DeserializeOwned;
use serde::Serialize;

pub fn parse<T: DeserializeOwned>(input: &str) -> Result<T, String> {
    serde_json::from_str(input).map_err(|e| format!("invalid request: {e}"))
}

pub fn lock<T>(m: &Mutex<T>) -> MutexGuard<'_, T> {
    m.lock().unwrap_or_else(|poisoned| poisoned.into_inner())
}

pub fn data_path(data_dir: &str, name: &str) -> Result<PathBuf, String> {
    if data_dir.trim().is_empty() {
        return Err("data_dir is empty".into());
    }
    Ok(Path::new(data_dir).join(name))
}

/// Reads a JSON file; a missing or unreadable file is `None`.
pub fn read_json<T: DeserializeOwned>(path: &Path) -> Option<T> {
    let text = fs::read_to_string(path).ok()?;
    serde_json::from_str(&text).ok()
}

/// Writes bytes to `path` through a temporary file and a rename. Returns the bytes written.
pub fn write_atomic(path: &Path, bytes: &[u8]) -> Result<usize, String> {
    if let Some(dir) = path.parent() {
        fs::create_dir_all(dir).map_err(|e| format!("cannot create {}: {e}", dir.display()))?;
    }
    let mut tmp = path.as_os_str().to_owned();
    tmp.push(".tmp");
    let tmp = PathBuf::from(tmp);
    fs::write(&tmp, bytes).map_err(|e| format!("cannot write {}: {e}", tmp.display()))?;
    fs::rename(&tmp, path).map_err(|e| {
        let _ = fs::remove_file(&tmp);
        format!("cannot replace {}: {e}", path.display())
    })?;
    Ok(bytes.len())
}

pub fn write_json<T: Serialize>(path: &Path, value: &T) -> Result<usize, String> {
    let bytes = serde_json::to_vec(value).map_err(|e| e.to_string())?;
    write_atomic(path, &bytes)
}

pub fn now_secs() -> i64 {
    SystemTime::now().duration_since(UNIX_EPOCH).map(|d| d.as_secs() as i64).unwrap_or(0)
}

/// Epoch seconds as RFC 3339 UTC, e.g. `2025-01-31T08:15:00Z`.
pub fn rfc3339(secs: i64) -> String {
    let days = secs.div_euclid(86_400);
    let rem = secs.rem_euclid(86_400);
    // Civil date from days since 1970-01-01 (H. Hinnant's algorithm).
    let z = days + 719_468;
    let era = z.div_euclid(146_097);
    let doe = z.rem_euclid(146_097);
    let yoe = (doe - doe / 1460 + doe / 36_524 - doe / 146_096) / 365;
    let doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
    let mp = (5 * doy + 2) / 153;
    let day = doy - (153 * mp + 2) / 5 + 1;
    let month = if mp < 10 { mp + 3 } else { mp - 9 };
    let year = yoe + era * 400 + if month <= 2 { 1 } else { 0 };
    format!(
        "{year:04}-{month:02}-{day:02}T{:02}:{:02}:{:02}Z",
        rem / 3600,
        rem % 3600 / 60,
        rem % 60
    )
}

pub fn hex_decode(s: &str) -> Option<Vec<u8>> {
    let s = s.trim();
    if s.len() % 2 != 0 {
        return None;
    }
    (0..s.len())
        .step_by(2)
        .map(|i| s.get(i..i + 2).and_then(|b| u8::from_str_radix(b, 16).ok()))
        .collect()
}

/// A pinned Ed25519 public key as RustCore sends it (`PubKeyEntry`).
#[derive(serde::Deserialize, Clone, Default)]
#[serde(default)]
pub struct PubKey {
    pub key_id: String,
    pub public_key_hex: String,
}

/// Verifies `sig_hex` over `msg` with the pinned keys, trying first the keys whose key_id equals
/// `key_id`, then the others. Keys that are not 32 bytes of hex never verify.
pub fn verify_ed25519(keys: &[PubKey], key_id: Option<&str>, msg: &[u8], sig_hex: &str) -> bool {
    use ring::signature::{UnparsedPublicKey, ED25519};
    let Some(sig) = hex_decode(sig_hex).filter(|s| s.len() == 64) else {
        return false;
    };
    let preferred = |k: &&PubKey| Some(k.key_id.as_str()) == key_id;
    let ordered = keys.iter().filter(preferred).chain(keys.iter().filter(|k| !preferred(k)));
    for k in ordered {
        if let Some(pk) = hex_decode(&k.public_key_hex).filter(|p| p.len() == 32) {
            if UnparsedPublicKey::new(&ED25519, &pk).verify(msg, &sig).is_ok() {
                return true;
            }
        }
    }
    false
}

/// JNI hands out "modified UTF-8": NUL as C0 80 and characters beyond U+FFFF as two encoded
/// surrogates. Decode that into a Rust string (invalid sequences become U+FFFD).
pub fn from_modified_utf8(bytes: &[u8]) -> String {
    if let Ok(s) = std::str::from_utf8(bytes) {
        return s.to_owned();
    }
    let mut units: Vec<u16> = Vec::with_capacity(bytes.len());
    let mut i = 0;
    while i < bytes.len() {
        let b = bytes[i];
        let cont = |j: usize| bytes.get(j).map(|c| (c & 0x3f) as u16).unwrap_or(0);
        if b < 0x80 {
            units.push(b as u16);
            i += 1;
        } else if b & 0xe0 == 0xc0 {
            units.push(((b & 0x1f) as u16) << 6 | cont(i + 1));
            i += 2;
        } else if b & 0xf0 == 0xe0 {
            units.push(((b & 0x0f) as u16) << 12 | cont(i + 1) << 6 | cont(i + 2));
            i += 3;
        } else {
            units.push(0xfffd);
            i += 1;
        }
    }
    String::from_utf16_lossy(&units)
}

/// Encodes a string as modified UTF-8 for NewStringUTF (no terminating NUL added here).
pub fn to_modified_utf8(s: &str) -> Vec<u8> {
    if !s.chars().any(|c| c == '\0' || (c as u32) > 0xffff) {
        return s.as_bytes().to_vec();
    }
    let mut out = Vec::with_capacity(s.len() + 8);
    for unit in s.encode_utf16() {
        match unit {
            0 => out.extend_from_slice(&[0xc0, 0x80]),
            1..=0x7f => out.push(unit as u8),
            0x80..=0x7ff => out.extend_from_slice(&[0xc0 | (unit >> 6) as u8, 0x80 | (unit & 0x3f) as u8]),
            _ => out.extend_from_slice(&[
                0xe0 | (unit >> 12) as u8,
                0x80 | ((unit >> 6) & 0x3f) as u8,
                0x80 | (unit & 0x3f) as u8,
            ]),
        }
    }
    out
}
