#!/usr/bin/env bash
# aapt step for a Maven-only Android build (Debian aapt 10 + framework-res API 29).
# 1. unzip every AAR's classes.jar (and libs/*.jar) into target/classes so kotlinc, javac and surefire see them
# 2. aapt: app res + every AAR res -> app R.java, R.txt and a resource apk; gen_lib_r.py writes each
#    library package's R.java from its AAR's R.txt (ids taken from the app's R.txt)
# 3. write com/android/tools/test_config.properties (Robolectric binary-resources "build system API")
set -euo pipefail
BASEDIR=$1; TARGET=$2; FRAMEWORK=$3
AARS=$TARGET/aars
GEN=$TARGET/generated-sources/aapt
OUT=$TARGET/aapt
CFG=$TARGET/generated-test-resources/aapt/com/android/tools
PATCHED=$TARGET/aars-patched
mkdir -p "$GEN" "$OUT" "$CFG" "$TARGET/classes"

# --- 0. unzip AARs (maven-dependency-plugin has no 'aar' unarchiver)
mkdir -p "$AARS"
for f in "$TARGET"/aar-files/*.aar; do
  d="$AARS/$(basename "$f" .aar)"
  [ -d "$d" ] || unzip -q -o "$f" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || [ -d "$d" ]
done

# --- 1. classes
stamp=$TARGET/classes/.aar-classes-unpacked
want=$(ls "$TARGET"/aar-files | md5sum)
if [ "$(cat "$stamp" 2>/dev/null)" != "$want" ]; then
  for d in "$AARS"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$TARGET/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class'
    done
  done
  echo "$want" > "$stamp"
fi

# --- 2. aapt
res_args=(); pkgs=()
rm -rf "$PATCHED" "$GEN"; mkdir -p "$PATCHED" "$GEN"
for d in "$AARS"/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    name=$(basename "$d")
    cp -r "$d/res" "$PATCHED/$name"
    res_args+=(-S "$PATCHED/$name")
  fi
done
# rewrite aapt2-only syntax in the AAR resources (see patch-res.sh)
if [ -x "$BASEDIR/scripts/patch-res.sh" ]; then "$BASEDIR/scripts/patch-res.sh" "$PATCHED"; fi

# android:lStar (API 31) is used by androidx.core >= 1.7.0 (ColorStateListItem styleable) but is missing from
# Debian's API-29 framework-res.apk: compile a one-attribute stub "android" package and include it too.
aapt package -f -x -M "$BASEDIR/scripts/lstar-stub/AndroidManifest.xml" -S "$BASEDIR/scripts/lstar-stub/res" -F "$OUT/lstar-stub.apk"

aapt package -f -m \
  --auto-add-overlay \
  --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK" -I "$OUT/lstar-stub.apk" \
  -J "$GEN" \
  --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_" 2>&1 | { grep -v 'ResourceType W' || true; }
test "${PIPESTATUS[0]}" -eq 0
# R classes for the library packages, from each AAR's R.txt (ids from the app's R.txt)
python3 "$BASEDIR/scripts/gen_lib_r.py" "$OUT/R.txt" "$AARS" "$GEN"

# --- 3. Robolectric build-system config (keys read by org.robolectric.internal.DefaultManifestFactory)
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=com.mellaren.musicplayer
PROPS
echo "aapt: ${#res_args[@]} res args, ${#pkgs[@]} packages, apk $(stat -c %s "$OUT/resources.ap_") bytes"
