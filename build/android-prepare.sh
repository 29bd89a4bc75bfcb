#!/usr/bin/env bash
# Explode the AARs that maven-dependency-plugin copied, put their classes on the
# class path (classes.jar -> target/classes, test-only AARs -> target/test-classes),
# then run aapt (v1) once over the app's res + every AAR's res:
#   target/generated-sources/r/**/R.java  (app package + every library package with symbols)
#   target/app.ap_                         (binary resources for Robolectric)
#   target/test-classes/com/android/tools/test_config.properties
# usage: android-prepare.sh <basedir> <build-dir> <app-package> <framework-res.apk>
set -euo pipefail
BASE=$1; OUT=$2; PKG=$3; FW=$4
HERE=$(cd "$(dirname "$0")" && pwd)
EX=$OUT/aar-exploded
GEN=$OUT/generated-sources/r
MANIFEST=$BASE/src/main/AndroidManifest.xml
mkdir -p "$EX" "$OUT/classes" "$OUT/test-classes/com/android/tools"

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -e "$FW" ] || { echo "framework not found: $FW" >&2; exit 1; }

# A different set of AARs than last time (a version changed): start the class dirs afresh.
LIST=$( { ls "$OUT/aar/main/" "$OUT/aar/test/" 2>/dev/null || true; } | sort | tr '\n' ' ')
AARS_CHANGED=0
if [ "$LIST" != "$(cat "$OUT/aar-list.txt" 2>/dev/null || true)" ]; then
  AARS_CHANGED=1
  rm -rf "$OUT/classes" "$OUT/test-classes"
  mkdir -p "$OUT/classes" "$OUT/test-classes/com/android/tools"
fi

# explode <aar> <classes-dir>; sets D to the exploded dir
explode() {
  local aar=$1 classes=$2 name
  name=$(basename "$aar" .aar)
  D=$EX/$name
  if [ ! -f "$D/.exploded" ] || [ "$0" -nt "$D/.exploded" ]; then   # again when this script changed
    rm -rf "$D"; mkdir -p "$D"
    (cd "$D" && jar xf "$aar")
    if [ -d "$D/res" ]; then
      # aapt2 syntax that aapt v1 rejects, rewritten to what aapt v1 accepts (same meaning):
      #   <id name="x"/>                        -> <item type="id" name="x"/>
      #   <attr format=".." name="android:y"/>  -> <attr name="android:y"/>  (framework attrs can't be redefined)
      #   <dimen name="z">30%</dimen>           -> <item name="z" type="dimen" format="fraction">30%</item>
      find "$D/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr[^>]*name="android:/ s# format="[^"]*"##' \
        -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
      #   a forward reference "@id/x" (declared further down with @+id) -> "@+id/x"
      find "$D/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
      #   <macro name="m">v</macro> (aapt2 only, material >= 1.9): inline every @macro/m, drop the definitions
      if grep -rqs '<macro ' "$D/res"; then
        grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$D/res" \
          | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s~@macro/\1(["<])~\2\\1~g#' > "$D/macros.sed"
        find "$D/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E -f "$D/macros.sed" -f "$D/macros.sed" -e '/<macro name=/d'
      fi
    fi
    touch "$D/.exploded"
  fi
  if [ ! -f "$classes/.aar-stamps/$name" ]; then
    for j in "$D/classes.jar" "$D"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$classes" && jar xf "$j"); fi
    done
    rm -f "$classes/META-INF/MANIFEST.MF"
    mkdir -p "$classes/.aar-stamps"; touch "$classes/.aar-stamps/$name"
  fi
}

RES_ARGS=()
declare -A RTXT=()      # library package -> its R.txt files
FULL_R=()               # packages with resources but without R.txt: aapt writes a full R for them
for aar in "$OUT"/aar/main/*.aar; do
  [ -f "$aar" ] || continue
  explode "$aar" "$OUT/classes"
  hasres=0
  if [ -d "$D/res" ] && [ -n "$(ls -A "$D/res")" ]; then hasres=1; RES_ARGS+=(-S "$D/res"); fi
  p=$(tr '\n' ' ' < "$D/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  [ -n "$p" ] && [ "$p" != "$PKG" ] || continue
  if [ -s "$D/R.txt" ]; then RTXT[$p]="${RTXT[$p]:-} $D/R.txt"       # symbols: a small R of its own
  elif [ ! -f "$D/R.txt" ] && [ $hasres = 1 ]; then FULL_R+=("$p"); fi  # no R.txt at all: full R
  # (an empty R.txt means no resources: no R class needed)
done
for aar in "$OUT"/aar/test/*.aar; do
  [ -f "$aar" ] || continue
  explode "$aar" "$OUT/test-classes"
done

# aapt only when the app's res/manifest/assets or the AAR set changed
NEED=1
if [ $AARS_CHANGED = 0 ] && [ -f "$OUT/app.ap_" ] && [ -d "$GEN" ] && [ "$FW" -ot "$OUT/app.ap_" ] \
   && [ -z "$(find "$BASE/src/main/res" "$MANIFEST" "$BASE/src/main/assets" "$HERE" -newer "$OUT/app.ap_" 2>/dev/null | head -1)" ]; then
  NEED=0
fi
if [ $NEED = 1 ]; then
  rm -rf "$GEN"; mkdir -p "$GEN"
  ASSETS=()
  [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
  EXTRA=()
  [ ${#FULL_R[@]} -gt 0 ] && EXTRA=(--extra-packages "$(printf '%s\n' "${FULL_R[@]}" | sort -u | paste -sd: -)")
  # manifest copies: ${applicationId} filled in (Robolectric reads $OUT/AndroidManifest.xml);
  # aapt gets $OUT/aapt/AndroidManifest.xml, from which attributes its framework lacks get dropped
  mkdir -p "$OUT/aapt"
  sed -e "s/\${applicationId}/$PKG/g" "$MANIFEST" > "$OUT/AndroidManifest.xml"
  cp "$OUT/AndroidManifest.xml" "$OUT/aapt/AndroidManifest.xml"
  run_aapt() {
    # -S order = priority: the app's res first, then the libraries' (overlays)
    aapt package -f -m --auto-add-overlay --no-crunch \
      -M "$OUT/aapt/AndroidManifest.xml" -I "$FW" \
      -S "$BASE/src/main/res" "${RES_ARGS[@]}" "${ASSETS[@]}" \
      -J "$GEN" --output-text-symbols "$OUT" "${EXTRA[@]}" \
      -F "$OUT/app.ap_.tmp" 2> "$OUT/aapt/log.txt"
  }
  if ! run_aapt; then
    # e.g. android:dataExtractionRules (API 31) is unknown to the API 29 framework-res.apk
    DROP=$(sed -n "s/.*AndroidManifest.xml:[0-9]*: error: No resource identifier found for attribute '\([A-Za-z]*\)' in package 'android'.*/\1/p" "$OUT/aapt/log.txt" | sort -u)
    [ -n "$DROP" ] || { cat "$OUT/aapt/log.txt" >&2; exit 1; }
    for a in $DROP; do sed -i -E "s/[[:space:]]android:$a=\"[^\"]*\"//g" "$OUT/aapt/AndroidManifest.xml"; done
    echo "android-prepare: manifest attributes unknown to $(basename "$FW") left out for aapt: $(echo $DROP)"
    run_aapt || { cat "$OUT/aapt/log.txt" >&2; exit 1; }
  fi
  grep -v '^warning: string .* has no default translation' "$OUT/aapt/log.txt" >&2 || true
  # one small R per library package: its own R.txt symbols, the app table's values
  for p in "${!RTXT[@]}"; do
    mkdir -p "$GEN/${p//.//}"
    # shellcheck disable=SC2086
    awk -v pkg="$p" -f "$HERE/r-from-txt.awk" "$OUT/R.txt" ${RTXT[$p]} > "$GEN/${p//.//}/R.java"
  done
  mv "$OUT/app.ap_.tmp" "$OUT/app.ap_"
fi
echo "$LIST" > "$OUT/aar-list.txt"

cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/app.ap_
android_merged_assets=$BASE/src/main/assets
android_custom_package=$PKG
EOF
echo "android-prepare: $(ls "$OUT"/aar/main/*.aar 2>/dev/null | wc -l) main AARs, $(ls "$OUT"/aar/test/*.aar 2>/dev/null | wc -l) test AARs, R for $PKG + ${#RTXT[@]} library packages (+${#FULL_R[@]} full), aapt $([ $NEED = 1 ] && echo ran || echo skipped: up to date)"
