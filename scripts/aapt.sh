#!/usr/bin/env bash
# Android resources without the SDK (Debian: apt-get install aapt android-framework-res unzip).
# Run by Maven in generate-sources: aapt.sh <project dir> <build dir>. Unpacks the AARs copied to
# <build dir>/aar/{main,test}, puts their classes in target/classes or target/test-classes, writes
# R.java for the app and every library with resources, resources.ap_, and test_config.properties.
set -euo pipefail
base=$1 out=$2
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "missing $framework: apt-get install aapt android-framework-res" >&2; exit 1; }
manifest=$base/src/main/AndroidManifest.xml
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
res=(-S "$base/src/main/res")   # the first -S wins on duplicates: app first
pkgs=()
for scope in main test; do
  classes=$out/classes; [ $scope = test ] && classes=$out/test-classes
  mkdir -p "$classes"
  for f in "$out/aar/$scope"/*.aar; do
    [ -e "$f" ] || continue
    d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$classes"   # keep META-INF: Kotlin reads *.kotlin_module
    done
    [ -d "$d/res" ] || continue
    # aapt (v1) rejects a format on an android: attr inside <declare-styleable>; aapt2 allows it
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
      -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' \
      -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=("$(pkg_of "$d/AndroidManifest.xml")")
  done
done
# packages of the tree whose code names R without a checked-in R.java (those with one keep theirs)
pkgs+=(com.liulishuo.russell com.liulishuo.russell.ui im.zego.zegowhiteboard com.liulishuo.thanos.user.behavior
  com.liulishuo.cert_pinner)
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
rm -rf "$out/generated-sources/aapt"; mkdir -p "$out/generated-sources/aapt" "$out/aapt"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" -I "$framework" \
  "${res[@]}" "${assets[@]}" -J "$out/generated-sources/aapt" -F "$out/aapt/resources.ap_" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)"
# the tree checks in its generated Manifest.java (custom permissions); keep that one
find "$out/generated-sources/aapt" -name Manifest.java -delete
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF2
android_merged_manifest=$manifest
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/aapt/resources.ap_
android_custom_package=$(pkg_of "$manifest")
EOF2
