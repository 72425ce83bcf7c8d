//! analyzeApp (permissions against what the category needs) and evaluatePosture.

use serde::{Deserialize, Serialize};
use serde_json::{json, Value};

use crate::util::parse;

#[derive(Serialize)]
pub struct Signal {
    pub id: String,
    pub message: String,
    pub weight: i64,
}

fn signal(id: &str, message: String, weight: i64) -> Signal {
    Signal { id: id.into(), message, weight }
}

// ───────── App reputation ─────────

#[derive(Deserialize)]
struct AppMetadata {
    package_name: String,
    #[serde(default)]
    category: String,
    #[serde(default)]
    declared_permissions: Vec<String>,
}

/// Sensitive permissions: (name after `android.permission.`, capability group, weight).
const SENSITIVE: &[(&str, &str, i64)] = &[
    ("RECORD_AUDIO", "microphone", 25),
    ("CAMERA", "camera", 20),
    ("READ_CONTACTS", "contacts", 20),
    ("WRITE_CONTACTS", "contacts", 10),
    ("GET_ACCOUNTS", "contacts", 10),
    ("READ_SMS", "sms", 30),
    ("SEND_SMS", "sms", 30),
    ("RECEIVE_SMS", "sms", 25),
    ("RECEIVE_MMS", "sms", 15),
    ("READ_CALL_LOG", "call_log", 25),
    ("WRITE_CALL_LOG", "call_log", 20),
    ("PROCESS_OUTGOING_CALLS", "phone", 20),
    ("CALL_PHONE", "phone", 15),
    ("ANSWER_PHONE_CALLS", "phone", 15),
    ("READ_PHONE_STATE", "phone", 10),
    ("READ_PHONE_NUMBERS", "phone", 10),
    ("ACCESS_FINE_LOCATION", "location", 20),
    ("ACCESS_COARSE_LOCATION", "location", 10),
    ("ACCESS_BACKGROUND_LOCATION", "location", 20),
    ("READ_CALENDAR", "calendar", 10),
    ("WRITE_CALENDAR", "calendar", 10),
    ("BODY_SENSORS", "sensors", 15),
    ("ACTIVITY_RECOGNITION", "sensors", 5),
    ("READ_EXTERNAL_STORAGE", "storage", 5),
    ("WRITE_EXTERNAL_STORAGE", "storage", 5),
    ("MANAGE_EXTERNAL_STORAGE", "storage", 15),
    ("READ_MEDIA_IMAGES", "media", 5),
    ("READ_MEDIA_VIDEO", "media", 5),
    ("READ_MEDIA_AUDIO", "media", 5),
    ("SYSTEM_ALERT_WINDOW", "overlay", 15),
    ("BIND_ACCESSIBILITY_SERVICE", "accessibility", 30),
    ("BIND_NOTIFICATION_LISTENER_SERVICE", "notifications", 25),
    ("PACKAGE_USAGE_STATS", "usage", 15),
    ("REQUEST_INSTALL_PACKAGES", "install", 20),
    ("QUERY_ALL_PACKAGES", "packages", 10),
];

/// What each category (the words the app's screens send) is expected to need. `None`: the
/// category says nothing (e.g. "unknown"), so unexpected permissions count half.
fn expected_groups(category: &str) -> Option<&'static [&'static str]> {
    Some(match category {
        "social" => &["contacts", "camera", "microphone", "location", "media", "storage"],
        "communication" | "messaging" => &[
            "contacts", "camera", "microphone", "location", "media", "storage", "sms", "phone",
            "call_log",
        ],
        "photography" => &["camera", "location", "media", "storage"],
        "entertainment" | "games" => &["media", "storage"],
        "music" => &["media", "storage", "microphone"],
        "news" => &["location", "media", "storage"],
        "maps" => &["location", "microphone", "storage"],
        "productivity" => &["calendar", "contacts", "camera", "media", "storage"],
        // Accessibility apps are grouped under "tools" by the app list.
        "tools" => &["accessibility", "overlay", "storage"],
        "finance" | "banking" => &["camera", "location", "phone"],
        "health" | "fitness" => &["sensors", "location"],
        "flashlight" | "utility" | "utilities" => &[],
        _ => return None,
    })
}

fn verdict_for_app(score: i64) -> &'static str {
    match score {
        s if s >= 70 => "dangerous",
        s if s >= 40 => "suspicious",
        s if s >= 15 => "caution",
        _ => "trusted",
    }
}

pub fn analyze_app(input: &str) -> Result<Value, String> {
    let app: AppMetadata = parse(input)?;
    let category = app.category.trim().to_ascii_lowercase();
    let expected = expected_groups(&category);
    let mut signals = Vec::new();
    let mut seen = std::collections::HashSet::new();
    for perm in &app.declared_permissions {
        let perm = perm.trim();
        let short = perm.strip_prefix("android.permission.").unwrap_or(perm);
        if perm.contains('.') && !perm.starts_with("android.permission.") {
            continue;
        }
        let Some(&(name, group, weight)) = SENSITIVE.iter().find(|(n, _, _)| *n == short) else {
            continue;
        };
        if !seen.insert(name) {
            continue;
        }
        let (weight, why) = match expected {
            Some(groups) if groups.contains(&group) => continue,
            Some(_) => (weight, format!("not expected for a \"{category}\" app")),
            None => ((weight + 1) / 2, "app category unknown".to_string()),
        };
        signals.push(signal(
            &format!("unexpected_{}", name.to_ascii_lowercase()),
            format!("Requests {name} ({group}): {why}"),
            weight,
        ));
    }
    let score = signals.iter().map(|s| s.weight).sum::<i64>().min(100);
    Ok(json!({
        "package_name": app.package_name,
        "risk_score": score,
        "verdict": verdict_for_app(score),
        "signals": signals,
        "exodus": null,
    }))
}

// ───────── Device posture ─────────

#[derive(Deserialize, Default)]
#[serde(default)]
struct PostureProbes {
    platform: Option<String>,
    has_su_binary: Option<bool>,
    has_superuser_apk: Option<bool>,
    has_magisk_db: Option<bool>,
    has_busybox: Option<bool>,
    has_cydia_app: Option<bool>,
    has_sileo_app: Option<bool>,
    has_apt_dirs: Option<bool>,
    has_mobile_substrate: Option<bool>,
    can_fork: Option<bool>,
    debugger_attached: Option<bool>,
    disk_encrypted: Option<bool>,
    screen_lock_enabled: Option<bool>,
    user_root_ca_count: Option<i64>,
    suspect_root_ca_names: Option<Vec<String>>,
    days_since_patch: Option<i64>,
}

/// Days without a security patch after which the device is flagged.
const PATCH_MAX_AGE_DAYS: i64 = 90;

pub fn evaluate_posture(input: &str) -> Result<Value, String> {
    let p: PostureProbes = parse(input)?;
    let yes = |b: Option<bool>| b == Some(true);
    let no = |b: Option<bool>| b == Some(false);
    let ios = p.platform.as_deref().map(|s| s.eq_ignore_ascii_case("ios")).unwrap_or(false);

    // Root / jailbreak indicators: any one of them makes the device compromised.
    let root_checks = [
        (yes(p.has_su_binary), "su_binary", "su binary found", 40),
        (yes(p.has_superuser_apk), "superuser_apk", "Superuser app installed", 30),
        (yes(p.has_magisk_db), "magisk", "Magisk found", 40),
        (yes(p.has_cydia_app), "cydia_app", "Cydia installed (jailbreak)", 40),
        (yes(p.has_sileo_app), "sileo_app", "Sileo installed (jailbreak)", 40),
        (yes(p.has_apt_dirs), "apt_dirs", "APT directories present (jailbreak)", 30),
        (yes(p.has_mobile_substrate), "mobile_substrate", "MobileSubstrate present (jailbreak)", 40),
        // fork() succeeding only means something inside the iOS sandbox.
        (ios && yes(p.can_fork), "can_fork", "Sandbox allows fork() (jailbreak)", 30),
    ];
    let mut signals = Vec::new();
    let mut rooted = false;
    for (hit, id, msg, weight) in root_checks {
        if hit {
            rooted = true;
            signals.push(signal(id, msg.into(), weight));
        }
    }
    if yes(p.has_busybox) {
        signals.push(signal("busybox", "BusyBox installed".into(), 15));
    }
    if yes(p.debugger_attached) {
        signals.push(signal("debugger_attached", "A debugger is attached".into(), 20));
    }
    if no(p.disk_encrypted) {
        signals.push(signal("disk_not_encrypted", "Storage is not encrypted".into(), 20));
    }
    if no(p.screen_lock_enabled) {
        signals.push(signal("no_screen_lock", "No secure screen lock".into(), 15));
    }
    if let Some(n) = p.user_root_ca_count.filter(|n| *n > 0) {
        signals.push(signal("user_root_ca", format!("{n} user-installed root CA certificate(s)"), 10));
    }
    let suspects: Vec<String> = p
        .suspect_root_ca_names
        .unwrap_or_default()
        .into_iter()
        .filter(|s| !s.trim().is_empty())
        .collect();
    if !suspects.is_empty() {
        let msg = format!("Suspect root CA installed: {}", suspects.join(", "));
        signals.push(signal("suspect_root_ca", msg, 30));
    }
    if let Some(days) = p.days_since_patch.filter(|d| *d > PATCH_MAX_AGE_DAYS) {
        signals.push(signal("old_security_patch", format!("Security patch is {days} days old"), 10));
    }

    let score = signals.iter().map(|s| s.weight).sum::<i64>().min(100);
    let verdict = match score {
        _ if rooted => "compromised",
        0 => "healthy",
        s if s < 30 => "acceptable",
        _ => "risky",
    };
    Ok(json!({ "verdict": verdict, "risk_score": score, "signals": signals }))
}
