#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# copied every resolved AAR into target/aar/main (compile+runtime scope) and target/aar/test (all scopes).
#  1. unpacks each AAR; its classes.jar (and libs/*.jar) go into target/classes
#     (test-only AARs into target/test-classes), so javac, kotlinc, kapt and surefire see them;
#  2. runs Debian's aapt2 on src/main/res + every AAR's res/ against framework-res.apk, writing
#     R.java for the app package and for every library package, and target/resources.ap_;
#  3. writes com/android/tools/test_config.properties for Robolectric (binary resources mode).
# Usage: android-prepare.sh <project basedir> <project build directory>
set -euo pipefail
BASE=$1
T=$2
AAR=$T/aar
APP_PACKAGE=ua.com.brivemex.md2genemulator
MANIFEST=$BASE/src/main/AndroidManifest.xml
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT2=${AAPT2:-aapt2}
R_DIR=$T/generated-sources/r
CFG_DIR=$T/generated-test-resources/aapt/com/android/tools

command -v "$AAPT2" >/dev/null || { echo "android-prepare: '$AAPT2' not found; run build/setup.sh (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "android-prepare: $FRAMEWORK missing; run build/setup.sh" >&2; exit 1; }
command -v unzip >/dev/null || { echo "android-prepare: unzip not found; run build/setup.sh" >&2; exit 1; }

# When the set of AARs changed since the last build, classes of the old set would stay in
# target/classes: start those folders afresh then.
mkdir -p "$T/classes" "$T/test-classes"
LIST=$( (cd "$AAR" && ls main test) | sort | md5sum | cut -d' ' -f1)
if [ "$(cat "$T/aar-set.md5" 2>/dev/null)" != "$LIST" ]; then
  rm -rf "$T/classes" "$T/test-classes"
  mkdir -p "$T/classes" "$T/test-classes"
  echo "$LIST" > "$T/aar-set.md5"
fi

LIB_RES=()
PKGS=()
unpack() { # <aar file> <folder for its classes> <collect resources: yes|no>
  local f=$1 out=$2 d pkg
  d=$AAR/x/$(basename "$f" .aar)
  mkdir -p "$d"
  unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out"; fi
  if [ -d "$d/libs" ]; then
    for j in "$d"/libs/*.jar; do unzip -qo "$j" -d "$out"; done
  fi
  if [ "$3" = yes ]; then
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then LIB_RES+=("$d/res"); fi
    pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p')
    if [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ]; then PKGS+=("$pkg"); fi
  fi
  return 0
}

shopt -s nullglob
for f in "$AAR"/main/*.aar; do unpack "$f" "$T/classes" yes; done
for f in "$AAR"/test/*.aar; do
  [ -e "$AAR/main/$(basename "$f")" ] || unpack "$f" "$T/test-classes" no
done

EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
rm -rf "$R_DIR" "$T/aapt2"
mkdir -p "$R_DIR" "$CFG_DIR" "$T/aapt2"
# aapt2, not aapt: aapt (v1) rejects res/navigation ("invalid resource directory name").
# Each library's res/ is compiled on its own and linked as an overlay (-R); the app's res/ is the
# last overlay, so it wins every conflict.
# The framework attributes newer than Debian's API 29 framework-res.apk that the libraries name
# (androidx.core >= 1.7 names android:lStar), with their real SDK 35 ids, as a small extra "android"
# package built with aapt (v1) -x; it goes first among the -I packages.
aapt package -f -x -M "$BASE/build/framework-ext/AndroidManifest.xml" -S "$BASE/build/framework-ext/res" \
  -F "$T/framework-ext.apk"
OVERLAYS=()
n=0
for r in "${LIB_RES[@]}"; do
  n=$((n + 1))
  "$AAPT2" compile --dir "$r" -o "$T/aapt2/lib$n.zip"
  OVERLAYS+=(-R "$T/aapt2/lib$n.zip")
done
"$AAPT2" compile --dir "$BASE/src/main/res" -o "$T/aapt2/app.zip"
OVERLAYS+=(-R "$T/aapt2/app.zip")
# Debian's aapt2 predates the manifest's <queries> (API 30): its validation only warns.
"$AAPT2" link -o "$T/resources.ap_" \
  -I "$T/framework-ext.apk" -I "$FRAMEWORK" \
  --manifest "$MANIFEST" --warn-manifest-validation \
  -A "$BASE/src/main/assets" \
  --java "$R_DIR" \
  --extra-packages "$EXTRA" \
  --auto-add-overlay \
  "${OVERLAYS[@]}"

cat > "$CFG_DIR/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
echo "android-prepare: linked $n library res folders + app res; R.java for $APP_PACKAGE and $(printf '%s\n' "${PKGS[@]}" | sort -u | wc -l) library packages"
