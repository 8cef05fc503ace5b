#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies that target/aars holds,
# puts their classes on the class path (target/classes), and compiles the app's resources with
# theirs through Debian's aapt 1 into R classes for every package and the resource package that
# Robolectric loads (its test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD t=$PWD/target
rm -rf "$t/aar" && mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res) pkgs=()
for a in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$t/classes"; fi
  done
  [ -d "$d/res" ] || continue
  # aapt 1 takes ids as <item type="id"> and only ids declared before a layout names them with @id/
  find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
  if grep -q '^int id ' "$d/R.txt" 2>/dev/null; then
    mkdir -p "$d/res/values"
    declared=$(cat "$d"/res/values*/*.xml 2>/dev/null | grep -o '<item[^>]*type="id"[^>]*>' | grep -o 'name="[^"]*"' | cut -d'"' -f2 | sort -u || true)
    { echo '<resources>'; sed -n 's|^int id \([A-Za-z0-9_]*\) .*|\1|p' "$d/R.txt" | sort -u | comm -23 - <(echo "$declared") \
        | sed 's|.*|<item type="id" name="&"/>|'; echo '</resources>'; } > "$d/res/values/aar_ids.xml"
  fi
  res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --custom-package kr.or.garrovik.shop --extra-packages "$extra" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=kr.or.garrovik.shop
PROPS
